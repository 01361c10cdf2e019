// Stand-in for Facebook Audience Network's NativeAd, on a network that serves one placeholder ad
// while the device is online.
package com.facebook.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {
    private final Context context;
    private AdListener adListener;
    private boolean adLoaded;
    private boolean impressionLogged;
    private List<View> clickableViews;

    /**
     * placementId is ignored here; Audience Network uses it to choose the ad it requests.
     */
    public NativeAd(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Here only the connection state decides success or error; no request is sent, unlike Audience
     * Network.
     */
    public void loadAd() {
        NetworkInfo network = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                adLoaded = online;
                if (adListener == null) {
                    return; // destroyed before the answer came
                } else if (online) {
                    adListener.onAdLoaded(NativeAd.this);
                } else {
                    adListener.onError(NativeAd.this, AdError.NETWORK_ERROR);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * Fixed texts here, where Audience Network returns the loaded ad's own.
     */
    public String getAdTitle() {
        return "Placeholder ad";
    }

    public String getAdSocialContext() {
        return "Sponsored";
    }

    public String getAdBody() {
        return "An ad would show here.";
    }

    public String getAdCallToAction() {
        return "Learn more";
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    /** The placeholder ad has no images, so the view is left as it is. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        this.clickableViews = clickableViews;
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    adListener.onAdClicked(NativeAd.this);
                }
            });
        }
        if (!impressionLogged) {
            impressionLogged = true;
            adListener.onLoggingImpression(this);
        }
    }

    public void unregisterView() {
        if (clickableViews != null) {
            for (View clickable : clickableViews) {
                clickable.setOnClickListener(null);
            }
            clickableViews = null;
        }
    }

    /** A destroyed ad lets go of its views and reports nothing more. */
    public void destroy() {
        unregisterView();
        adListener = null;
    }

    public static class Image {
    }
}
