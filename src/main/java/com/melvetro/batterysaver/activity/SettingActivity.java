/*
 * Shows a settings screen of six checkboxes and keeps each one in step with a boolean in the app's
 * default SharedPreferences, where a missing key reads as true. The announcer checkbox decides
 * whether the level, full-charge and power-state checkboxes can be used. Ads run alongside: a
 * Google banner loads first, and if it fails a Facebook native ad is loaded into its own container
 * and the banner is hidden. An interstitial is loaded once in onCreate and is shown when a setting
 * is turned off, if it has finished loading. Turning a setting on logs a Facebook app event
 * instead.
 */
package com.melvetro.batterysaver.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.FacebookSdk;
import com.facebook.m;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mobileplus.battery.samsung.R;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends Activity{

    /**
     * Default SharedPreferences for the app context, read in onCreate and written by the click
     * handlers under the keys fc, noti, btan, btlevel, btfull and pschange.
     */
    SharedPreferences prefs;

    Typeface typeface;

    /**
     * Loaded once in onCreate; every handler checks isLoaded before show, so a click made before
     * loading finishes shows nothing.
     */
    InterstitialAd interstitialAd;

    /**
     * Field order matches the preference keys fc, noti, btan, btlevel, btfull and pschange.
     */
    CheckBox fastChargeCheck, notiIconCheck, announcerCheck, levelCheck, fullChargeCheck, powerStateCheck;
    TextView settingText, fastChargeText, notiIconText, announcerText, levelText, fullChargeText, powerStateText;

    AdView adView;

    LinearLayout nativeAdContainer;
    /**
     * The current Facebook native ad. A new load destroys the old one first, and onDestroy
     * releases whichever is left.
     */
    private NativeAd nativeAd;

    com.facebook.appevents.AppEventsLogger appEventsLogger;

    /**
     * Starts an asynchronous load; the ad can be shown only after isLoaded turns true.
     */
    private void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo then returns null,
     * and also when a network exists but is not connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The fallback path, reached only from the banner's onAdFailedToLoad. The container is made
     * visible before the request and hidden again in onError, so a failed native ad leaves no
     * empty space.
     */
    private void loadFacebookNativeAd() {
        nativeAdContainer.setVisibility(View.VISIBLE);
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // A new NativeAd is made on each call because the old one has just been destroyed and
        // cannot be loaded again.
        nativeAd = new NativeAd(SettingActivity.this, "YOUR_FACEBOOK_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                showNativeAd();
            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError error) {
                Log.e(m.a, error.toString());
                nativeAdContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // Asynchronous; the result arrives later through onAdLoaded or onError above.
        nativeAd.loadAd();
    }

    /**
     * Runs from onAdLoaded. It binds the loaded ad's text, icon and media to a freshly inflated
     * layout and then registers that layout for clicks.
     */
    private void showNativeAd() {

        // Drops the previous registration so the same ad is not tied to two view trees when this
        // runs again.
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }

        // Inflated with attachToRoot false and then added explicitly, in place of the previous
        // ad's layout.
        nativeAdContainer.removeView(nativeAdContainer.findViewById(R.id.native_ad_layout));
        LinearLayout adView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.native_facebook_height_300, nativeAdContainer, false);
        nativeAdContainer.addView(adView);


        ImageView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);


        // These getters take their values from the ad that has just loaded; nativeAd is not null
        // here because the listener belongs to it.
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        nativeAdBody.setText(nativeAd.getAdBody());
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

        nativeAdMedia.setNativeAd(nativeAd);

        // Looked up through the activity's whole view tree, not inside the inflated ad layout. Its
        // old children are cleared first so repeated loads do not stack several AdChoices icons.
        LinearLayout adChoicesContainer=findViewById(R.id.ad_choices_container);
        adChoicesContainer.removeAllViews();
        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        adChoicesContainer.addView(adChoicesView);

        // Only the call-to-action button is passed as clickable, so taps on the title, body or
        // media are not counted as ad clicks.
        List<View> clickableViews = new ArrayList<>();

        clickableViews.add(nativeAdCallToAction);
        nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);
        // Hide the banner once the native ad is shown
        this.adView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws an exception;
        // that is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Crash reporting starts before the layout is inflated, so crashes during inflation are
        // still reported.
        Fabric.with(this,new Crashlytics());
        setContentView(R.layout.activity_setting);

        // The SDK is initialised before the logger is made, because newLogger depends on it.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        appEventsLogger = com.facebook.appevents.AppEventsLogger.newLogger(this);

        adView=findViewById(R.id.adView);
        nativeAdContainer = findViewById(R.id.native_ad);

        adView.loadAd(new AdRequest.Builder().build());
        // If the banner fails, the Facebook native ad takes its place; the banner itself is hidden
        // later, in showNativeAd.
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                loadFacebookNativeAd();
                adView.setBackgroundColor(8);
            }
        });
        // Offline, the banner is hidden at once, but the load request above has already been sent,
        // so a failure can still trigger the native fallback.
        if (!isNetworkConnected()) {
            adView.setVisibility(View.GONE);
        }

        // The interstitial is shown only from the click handlers below, after a setting has been
        // switched off.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        loadInterstitialAd();


        settingText=findViewById(R.id.setting_text);
        fastChargeText=findViewById(R.id.fast_charge_text);
        notiIconText=findViewById(R.id.noti_icon_text);
        announcerText=findViewById(R.id.bt_an_text);
        levelText=findViewById(R.id.bt_level_text);
        fullChargeText=findViewById(R.id.bt_full_text);
        powerStateText=findViewById(R.id.power_state_text);

        fastChargeCheck=findViewById(R.id.fast_charge_check);
        notiIconCheck=findViewById(R.id.noti_icon_check);
        announcerCheck=findViewById(R.id.bt_an_check);
        levelCheck=findViewById(R.id.bt_level_check);
        fullChargeCheck=findViewById(R.id.bt_full_check);
        powerStateCheck=findViewById(R.id.power_state_check);

        typeface=Typeface.createFromAsset(getAssets(),"AlegreyaSans-Light.ttf");

        settingText.setTypeface(typeface,Typeface.BOLD);
        fastChargeText.setTypeface(typeface,Typeface.BOLD);
        notiIconText.setTypeface(typeface,Typeface.BOLD);
        announcerText.setTypeface(typeface,Typeface.BOLD);
        levelText.setTypeface(typeface,Typeface.BOLD);
        fullChargeText.setTypeface(typeface,Typeface.BOLD);
        powerStateText.setTypeface(typeface,Typeface.BOLD);

        // Every lookup below defaults to true, so on a fresh install, with no keys stored yet, all
        // six boxes start checked.
        prefs= PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // Only ever sets true; a stored false leaves the box as the layout defined it.
        if (prefs.getBoolean("fc",true)){
            fastChargeCheck.setChecked(true);
        }

        if (prefs.getBoolean("noti",true)){
            notiIconCheck.setChecked(true);
        }

        // When the announcer is off, its three dependent boxes are disabled but keep their own
        // checked state and stored values.
        if (prefs.getBoolean("btan",true)){
            announcerCheck.setChecked(true);
            levelCheck.setEnabled(true);
            fullChargeCheck.setEnabled(true);
            powerStateCheck.setEnabled(true);
        }else {
            levelCheck.setEnabled(false);
            fullChargeCheck.setEnabled(false);
            powerStateCheck.setEnabled(false);
        }
        if (prefs.getBoolean("btlevel",true)){
            levelCheck.setChecked(true);
        }
        if (prefs.getBoolean("btfull",true)){
            fullChargeCheck.setChecked(true);
        }
        if (prefs.getBoolean("pschange",true)){
            powerStateCheck.setChecked(true);
        }

        // By the time onClick runs, the click has already toggled the box, so isChecked gives the
        // new state. commit writes synchronously before the interstitial can appear. For example,
        // unchecking fast charge stores fc=false and then shows the interstitial if it is ready.
        fastChargeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fastChargeCheck.isChecked()){
                    appEventsLogger.logEvent("Setting_FastCharge_checked");
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("fc",true);
                    editor.commit();
                }else {
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("fc",false);
                    editor.commit();
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
        });

        // Same pattern for the notification icon setting, under the key noti.
        notiIconCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notiIconCheck.isChecked()){
                    appEventsLogger.logEvent("Setting_Noti_checked");
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("noti",true);
                    editor.commit();
                }else {
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("noti",false);
                    editor.commit();
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
        });

        // Also enables or disables the level, full-charge and power-state boxes to match, just as
        // onCreate does from the stored btan value.
        announcerCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (announcerCheck.isChecked()){
                    appEventsLogger.logEvent("Setting_Announcer_checked");
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("btan",true);
                    editor.commit();
                    levelCheck.setEnabled(true);
                    fullChargeCheck.setEnabled(true);
                    powerStateCheck.setEnabled(true);
                }else {
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("btan",false);
                    editor.commit();
                    levelCheck.setEnabled(false);
                    fullChargeCheck.setEnabled(false);
                    powerStateCheck.setEnabled(false);
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
        });

        // Same pattern under btlevel; this box can be clicked only while the announcer is enabled.
        levelCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (levelCheck.isChecked()){
                    appEventsLogger.logEvent("Setting_LowBatteryLevel_checked");
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("btlevel",true);
                    editor.commit();
                }else {
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("btlevel",false);
                    editor.commit();
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
        });

        // Same pattern under btfull; the box is disabled while btan is false.
        fullChargeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fullChargeCheck.isChecked()){
                    appEventsLogger.logEvent("Setting_FullCheck_checked");
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("btfull",true);
                    editor.commit();
                }else {
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("btfull",false);
                    editor.commit();
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
        });

        // Same pattern under pschange; the box is disabled while btan is false.
        powerStateCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (powerStateCheck.isChecked()){
                    appEventsLogger.logEvent("Setting_PowerState_checked");
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("pschange",true);
                    editor.commit();
                }else {
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("pschange",false);
                    editor.commit();
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Together with activateApp in onResume, this marks the start and end of the time spent on
        // this screen for Facebook app-event tracking.
        com.facebook.appevents.AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.facebook.appevents.AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner is always present after onCreate. The native ad exists only if the fallback
        // ran, hence the null check.
        adView.destroy();
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }
}
