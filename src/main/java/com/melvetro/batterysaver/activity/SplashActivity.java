/*
 * Opens the app with a splash image while a Facebook native ad loads into a hidden card; after
 * 2000 ms it either flips to that card or goes straight to MainActivity. The activity is its own
 * ad listener: onAdLoaded fills the card's views, and the delayed showAdWithFlip checks isAdLoaded
 * to choose between the flip and leaving. The skip button cancels the pending check and opens
 * MainActivity at once. Each path to MainActivity also finishes the splash.
 */
package com.melvetro.batterysaver.activity;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetro.batterysaver.widget.ShiningButton;
import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.mobileplus.battery.samsung.R;

import io.fabric.sdk.android.Fabric;
import jp.wasabeef.blurry.Blurry;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements AdListener itself, so nativeAd's callbacks arrive in the override methods below.
 */
public class SplashActivity extends Activity implements AdListener{
    AppEventsLogger appEventsLogger;

    ImageView splashImage;

    private View nativeAdCard;
    private ImageView nativeAdCardBackground;
    private ImageView nativeAdIcon;
    private TextView nativeAdTitle;
    private MediaView nativeAdMedia;
    private TextView nativeAdBody;
    private LinearLayout adChoicesContainer;
    private ShiningButton ctaButton;

    private NativeAd nativeAd;

    /**
     * Dark grey at alpha 60 of 255, about 24% opaque. It tints the blur and fills the card
     * background when the ad has no cover image.
     */
    private static final int overlayColor = Color.argb(60, 40, 40, 40);
    /**
     * Created while the activity is built on the main thread, so it uses the main looper and
     * posted runnables can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Called once by the delayed runnable. An ad that has not loaded, has failed, or is still in
     * flight after 2000 ms all take the MainActivity path.
     */
    private void showAdWithFlip() {
        if (nativeAd == null || !nativeAd.isAdLoaded()) {
            openMainActivity();
        } else {
            // Blurs whatever nativeAdCardBackground currently shows, either the cover image or the
            // overlay fill, and writes the result back into the same view. Sampling 10 scales the
            // capture down before the blur with radius 25.
            Blurry.with(this)
                    .radius(25)
                    .sampling(10)
                    .color(overlayColor)
                    .capture(nativeAdCardBackground)
                    .into(nativeAdCardBackground);

            // Flip from the splash image to the ad card
            AnimatorSet left_out = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.card_flip_left_out);
            // The two animators start together, so the splash image turns away while the card,
            // hidden with alpha 0 in onCreate, turns into view.
            left_out.setTarget(splashImage);

            AnimatorSet left_in = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.card_flip_left_in);
            left_in.setTarget(nativeAdCard);

            left_out.start();
            left_in.start();

        }
    }

    /**
     * finish removes the splash from the back stack, so pressing Back in MainActivity does not
     * return here.
     */
    private void openMainActivity() {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
    }
    @Override
    public void onAdLoaded(Ad ad) {
        // Runs only after a successful load, which is why the getters can be used without checks;
        // views were bound in onCreate before loadAd was called.
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());
        ctaButton.setText(nativeAd.getAdCallToAction());
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

        nativeAdMedia.setNativeAd(nativeAd);

        NativeAd.Image coverImage = nativeAd.getAdCoverImage();
        // Without a cover image the background gets a flat overlay color, so the later blur still
        // has something to capture.
        if (coverImage == null) {
            nativeAdCardBackground.setBackgroundColor(overlayColor);
        } else {
            NativeAd.downloadAndDisplayImage(coverImage, nativeAdCardBackground);
        }

        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        adChoicesContainer.addView(adChoicesView);

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(ctaButton);
        nativeAd.registerViewForInteraction(nativeAdCard, clickableViews);
    }

    /**
     * Left empty: after a failure isAdLoaded stays false, and the timed showAdWithFlip then opens
     * MainActivity.
     */
    @Override
    public void onError(Ad ad, com.facebook.ads.AdError adError) {}

    @Override
    public void onAdClicked(Ad ad) {}

    @Override
    public void onLoggingImpression(Ad ad) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);

        FacebookSdk.sdkInitialize(this.getApplicationContext());
        appEventsLogger = AppEventsLogger.newLogger(this);

        nativeAdCard = findViewById(R.id.native_ad_card);
        // Keeps the ad card invisible until the flip animation brings it in.
        nativeAdCard.setAlpha(0.0f);

        splashImage = findViewById(R.id.imgSplash);
        nativeAdIcon = findViewById(R.id.native_ad_icon);
        nativeAdTitle = findViewById(R.id.native_ad_title);
        nativeAdMedia = findViewById(R.id.native_ad_media);
        nativeAdBody = findViewById(R.id.native_ad_body);
        adChoicesContainer = findViewById(R.id.ad_choices_container);
        ctaButton = findViewById(R.id.native_ad_shining_cta);
        nativeAdCardBackground = findViewById(R.id.native_ad_card_background);

        List<String> testDevices = new ArrayList<>();
        testDevices.add("YOUR_TEST_DEVICE_HASH");
        AdSettings.addTestDevices(testDevices);

        nativeAd = new NativeAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        nativeAd.setAdListener(this);
        nativeAd.loadAd();

        // Posts the check 2000 ms ahead; the ad load runs at the same time and may or may not
        // finish first.
        handler.postDelayed(new Runnable() {
            public void run() {
                showAdWithFlip();
            }
        }, 2000);

        findViewById(R.id.skip_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip button opens the main screen at once, and the delayed check is dropped
                // so it does not open it again.
                handler.removeCallbacksAndMessages(null);
                openMainActivity();
                appEventsLogger.logEvent("SplashScreen_Button_Clicked");
            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // nativeAd is created unconditionally in onCreate, so it is never null here.
        nativeAd.destroy();
    }
}
