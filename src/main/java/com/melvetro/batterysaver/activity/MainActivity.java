/*
 * Shows live battery level, charge state, health, temperature and voltage from battery-change
 * broadcasts. A one-second Handler loop adds a remaining-time estimate, read from static fields of
 * UsesUpdateService, and the RAM use. A boost click kills background processes of running apps,
 * spins the button and slides a status banner whose repeats step through messages. It also runs a
 * shared AnimationSet over a grid of app icons. When that set ends, a delayed runnable measures
 * the memory freed, may raise UsesUpdateService.timeCompensation, and plays a finishing spin that
 * re-enables the button. Banner, native and interstitial ads and event logging run alongside.
 */
package com.melvetro.batterysaver.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetro.batterysaver.BatteryUsesDatabase;
import com.melvetro.batterysaver.service.UsesUpdateService;
import com.melvetro.batterysaver.widget.GaugeView;
import com.facebook.FacebookSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mobileplus.battery.samsung.R;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most fields are assigned in onCreate and then shared by the listeners and runnables created
 * there.
 */
public class MainActivity extends Activity {

    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;
    /**
     * The ad is recreated on each loadNativeAd call. nativeAdView holds the layout currently
     * inside nativeAdContainer, so the next showNativeAd can remove it.
     */
    private LinearLayout nativeAdView;

    BatteryUsesDatabase helper = new BatteryUsesDatabase(this);
    private static final String TAG = MainActivity.class.getName();
    boolean pendingRefresh = false;

    InterstitialAd interstitialAd;
    AdView bannerAd;
    Activity activityRef;
    /**
     * Percentage of total RAM gained as available memory by the last boost. The post-boost
     * runnable writes it and slideEndListener shows it. For example, 4096 MB total with 1024 MB
     * free before and 1536 MB after gives (1536 - 1024) / 4096 * 100 = 12.5. It goes negative if
     * less memory is free afterwards.
     */
    float memoryFreedPercent = 0;
    float availableMemory = 0;
    /**
     * Bytes of available memory captured in the boost click just before processes are killed; this
     * is the baseline for memoryFreedPercent.
     */
    float memoryBeforeBoost = 0;
    /**
     * Shared by the boost flow and every grid cell. The boost click fills it with a full turn plus
     * a shrink from 1 to 0 and attaches boostEndListener. The post-boost runnable refills it with
     * the same turn plus a grow from 0 to 1 and no listener.
     */
    AnimationSet animationSet;
    private ArrayList<Drawable> appIcons;
    private GridAdapter gridAdapter;
    Button boostButton;
    Button fastChargeButton;
    Button settingsButton;
    Button powerUsesButton;
    TextView batteryLevelText;
    TextView remainingTimeText;
    TextView remainingTimeLabel;
    TextView temperatureText;
    TextView temperatureLabel;
    TextView voltageText;
    TextView voltageLabel;
    TextView healthText;
    TextView healthLabel;
    TextView appNameText;
    TextView statusBarText;
    TextView runningAppsText;
    TextView ramText;
    TextView ramLabel;
    Handler handler;
    Runnable updateRunnable;
    SharedPreferences preferences;
    GridView appGrid;
    ScaleAnimation scaleAnimation;
    TranslateAnimation slideAnimation;
    Animation.AnimationListener slideEndListener;
    Animation.AnimationListener boostEndListener;
    TextView settingsText;
    TextView powerUsesText;
    TextView boostText;
    TextView fastChargeText;
    Typeface typeface;
    ImageView chargingIndicator;
    Animation chargingAnimation;
    ImageView boostBackground;
    ImageView boostFront;
    ImageView statusBarImage;
    RotateAnimation spinAnimation;
    RotateAnimation boostRotateAnimation;
    RotateAnimation finishRotateAnimation;
    GaugeView temperatureGauge;
    GaugeView voltageGauge;
    int screenWidth;
    AppEventsLogger eventLogger;
    /**
     * Serves twice. It is the repeat count given to each new slideAnimation (4 repeats, so five
     * one-second passes). It is also the countdown that picks the next status message in
     * slideEndListener, which resets it to 4 when the slide ends.
     */
    int repeatCount = 4;

    /**
     * Compares the fully qualified class name against each entry ActivityManager reports. Returns
     * true on the first match, and false if none match or the list is empty.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from the banner's failure callback. It shows the container, destroys any earlier
     * native ad, then loads a new one. The new ad's listener either fills the views through
     * showNativeAd or hides the container again and logs the error.
     */
    private void loadNativeAd() {
        nativeAdContainer.setVisibility(View.VISIBLE);
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = new NativeAd(MainActivity.this, "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                showNativeAd();
            }

            @Override
            public void onError(Ad ad, AdError error) {
                Log.e(TAG, error.toString());
                nativeAdContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }


    /**
     * Each call replaces the previous ad's inflated view and AdChoices view. The registration is
     * dropped first.
     */
    private void showNativeAd() {
        // Drops any click registration held by the current ad before its views are rebuilt and
        // registered again at the end.
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }

        // Removes the previously inflated ad layout, then inflates a fresh one with attachToRoot
        // false and adds it here, so the reference can be kept in nativeAdView.
        nativeAdContainer.removeView(nativeAdView);
        nativeAdView = (LinearLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.native_facebook_height_300, nativeAdContainer, false);
        nativeAdContainer.addView(nativeAdView);

        ImageView nativeAdIcon = nativeAdView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = nativeAdView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = nativeAdView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = nativeAdView.findViewById(R.id.native_ad_body);
        Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);

        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        nativeAdBody.setText(nativeAd.getAdBody());
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

        // The icon image is handed to the SDK helper to download and display; the media view is
        // given the ad itself.
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

        nativeAdMedia.setNativeAd(nativeAd);

        // Looked up from the activity rather than from nativeAdView. Clearing it first keeps a
        // single AdChoices view there across repeated calls.
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        adChoicesContainer.removeAllViews();
        AdChoicesView adChoicesView = new AdChoicesView(MainActivity.this, nativeAd, true);
        adChoicesContainer.addView(adChoicesView);

        List<View> clickableViews = new ArrayList<View>();
        clickableViews.add(nativeAdCallToAction);
        // The whole container is registered, but only the call-to-action button is listed as
        // clickable.
        nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);
    }

    /**
     * Registered in onCreate for ACTION_BATTERY_CHANGED, a sticky broadcast. It therefore gets the
     * current battery state soon after registration and again on each change. It updates the
     * level, charge, health, temperature and voltage views.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The level is used as a percentage and picks one of twenty backgrounds by band. Bands
            // differ in width: 46 falls in 45–47 and gets b9, while 0 through 10 both use b1. A
            // missing extra yields 0. A value outside 0–100 keeps the previous background. The
            // single & evaluates both comparisons, with the same result as &&.
            int level = intent.getIntExtra("level", 0);
            batteryLevelText.setText(String.valueOf(level) + "%");
            if ((level >= 0) & (level <= 5)) {
                batteryLevelText.setBackgroundResource(R.drawable.b1);
            } else if ((level >= 6) & (level <= 10)) {
                batteryLevelText.setBackgroundResource(R.drawable.b1);
            } else if ((level >= 11) & (level <= 15)) {
                batteryLevelText.setBackgroundResource(R.drawable.b2);
            } else if ((level >= 16) & (level <= 20)) {
                batteryLevelText.setBackgroundResource(R.drawable.b3);
            } else if ((level >= 21) & (level <= 25)) {
                batteryLevelText.setBackgroundResource(R.drawable.b4);
            } else if ((level >= 26) & (level <= 30)) {
                batteryLevelText.setBackgroundResource(R.drawable.b5);
            } else if ((level >= 31) & (level <= 35)) {
                batteryLevelText.setBackgroundResource(R.drawable.b6);
            } else if ((level >= 36) & (level <= 40)) {
                batteryLevelText.setBackgroundResource(R.drawable.b7);
            } else if ((level >= 41) & (level <= 44)) {
                batteryLevelText.setBackgroundResource(R.drawable.b8);
            } else if ((level >= 45) & (level <= 47)) {
                batteryLevelText.setBackgroundResource(R.drawable.b9);
            } else if ((level >= 48) & (level <= 52)) {
                batteryLevelText.setBackgroundResource(R.drawable.b10);
            } else if ((level >= 53) & (level <= 56)) {
                batteryLevelText.setBackgroundResource(R.drawable.b11);
            } else if ((level >= 57) & (level <= 60)) {
                batteryLevelText.setBackgroundResource(R.drawable.b12);
            } else if ((level >= 61) & (level <= 65)) {
                batteryLevelText.setBackgroundResource(R.drawable.b13);
            } else if ((level >= 66) & (level <= 71)) {
                batteryLevelText.setBackgroundResource(R.drawable.b14);
            } else if ((level >= 72) & (level <= 77)) {
                batteryLevelText.setBackgroundResource(R.drawable.b15);
            } else if ((level >= 78) & (level <= 82)) {
                batteryLevelText.setBackgroundResource(R.drawable.b16);
            } else if ((level >= 83) & (level <= 88)) {
                batteryLevelText.setBackgroundResource(R.drawable.b17);
            } else if ((level >= 89) & (level <= 95)) {
                batteryLevelText.setBackgroundResource(R.drawable.b18);
            } else if ((level >= 96) & (level <= 99)) {
                batteryLevelText.setBackgroundResource(R.drawable.b19);
            } else if (level == 100) {
                batteryLevelText.setBackgroundResource(R.drawable.b20);
            }

            // Charging and full are handled alike: the pulsing indicator is shown and the
            // remaining-time label switches to its charging text. Any other status stops and hides
            // the indicator. Each branch clears statusBarText, so a broadcast arriving during a
            // boost blanks the banner until the next repeat writes a message.
            int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);

            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            boolean isFull = status == BatteryManager.BATTERY_STATUS_FULL;
            if (isCharging) {

                chargingIndicator.setVisibility(View.VISIBLE);
                chargingIndicator.setAnimation(chargingAnimation);
                chargingIndicator.startAnimation(chargingAnimation);
                statusBarText.setText("");
                remainingTimeLabel.setText(getResources().getString(R.string.rmt_ch_text).toString());

            } else if (isFull) {
                chargingIndicator.setVisibility(View.VISIBLE);
                chargingIndicator.setAnimation(chargingAnimation);
                chargingIndicator.startAnimation(chargingAnimation);
                statusBarText.setText("");
                remainingTimeLabel.setText(getResources().getString(R.string.rmt_ch_text).toString());
            } else {
                chargingIndicator.clearAnimation();
                chargingIndicator.setVisibility(View.GONE);
                statusBarText.setText("");
                remainingTimeLabel.setText(getResources().getString(R.string.rmt_text).toString());
            }

            // Only good, overheat, dead and over-voltage change the text. Any other health value,
            // including the unknown default, leaves healthText as it was.
            int health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);

            boolean isGood = health == BatteryManager.BATTERY_HEALTH_GOOD;
            boolean isOverheat = health == BatteryManager.BATTERY_HEALTH_OVERHEAT;
            boolean isDead = health == BatteryManager.BATTERY_HEALTH_DEAD;
            boolean isVoltageOver = health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE;

            if (isGood) {
                healthText.setText(" " + getResources().getString(R.string.good).toString());
            } else if (isOverheat) {
                healthText.setText(" " + getResources().getString(R.string.ovheating).toString());
            } else if (isDead) {
                healthText.setText(" " + getResources().getString(R.string.dead).toString());
            } else if (isVoltageOver) {
                healthText.setText(" " + getResources().getString(R.string.ovvoltage).toString());
            }

            // Temperature arrives in tenths of a degree Celsius and voltage in millivolts: 315
            // becomes 31.5 degrees and 4200 becomes 4.2 V. Each value feeds its gauge as a target
            // and its text view. A missing extra shows 0.0.
            int temperature = intent.getIntExtra("temperature", 0);
            float temp = (temperature / 10f);
            String currentTemperature = temp + " " + Character.toString((char) 0x00B0) + "C";
            temperatureGauge.setTargetValue(temp);
            temperatureText.setText(currentTemperature);

            int volt = intent.getIntExtra("voltage", 0);
            float voltage = (volt / 1000f);
            voltageGauge.setTargetValue(voltage);
            voltageText.setText(voltage + " V");
        }
    };

    /**
     * False when there is no active network, otherwise whatever isConnected reports for it.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        } else return ni.isConnected();
    }

    /**
     * Stored as the row's tag, so recycled grid cells skip the findViewById lookup.
     */
    static class ViewHolder {
        ImageView imageView;
    }

    /**
     * Used bytes are totalMem minus availMem. The cascade picks the largest unit whose value is
     * above 1, dividing by 1024 per step. For example, 3,221,225,472 bytes gives 3072 MB and 3 GB,
     * so the result is "3 GB". Exactly 1 GB is not above 1 and prints as "1024 MB". At most two
     * decimals are kept.
     */
    public String getUsedMemoryText() {
        DecimalFormat df = new DecimalFormat("#.##");
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        MemoryInfo memInfo = new MemoryInfo();
        manager.getMemoryInfo(memInfo);
        double usedMem = memInfo.totalMem - memInfo.availMem;
        double megUsed = usedMem / 1024;
        megUsed = megUsed / 1024;
        double gigUsed = (usedMem / 1024) / 1024;
        gigUsed = gigUsed / 1024;
        double teraUsed = (((usedMem / 1024) / 1024) / 1024) / 1024;

        return teraUsed > 1 ? df.format(teraUsed) + " TB" : gigUsed > 1 ? df.format(gigUsed) + " GB" : megUsed > 1 ? df.format(megUsed) + " MB" : df.format(usedMem / 1024) + " KB";
    }

    /**
     * Reads only the first line of /proc/meminfo and divides by kB-based factors. For example,
     * 3,809,812 gives mb 3720.52 and gb 3.63, shown as "3.63 GB". Either IOException path prints
     * the trace and returns an empty string, which leaves nothing after the slash in the RAM line.
     */
    public String getTotalMemoryText() {
        DecimalFormat df = new DecimalFormat("#.##");
        RandomAccessFile reader = null;
        String load = "";
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            try {
                load = reader.readLine();
                // The first line holds the total memory in KB
                Pattern p = Pattern.compile("(\\d+)");
                Matcher m = p.matcher(load);
                String value = "";
                // If the line holds several digit groups, only the last one is kept.
                while (m.find()) {
                    value = m.group(1);
                }
                reader.close();

                double totMem = Double.parseDouble(value);
                double mb = totMem / 1024.0;
                double gb = totMem / 1048576.0;
                double tb = totMem / 1073741824.0;
                return tb > 1 ? df.format(tb) + " TB" : gb > 1 ? df.format(gb) + " GB" : mb > 1 ? df.format(mb) + " MB" : df.format(totMem) + " KB";
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return "";
    }


    /**
     * Each call builds a fresh request. It runs at startup, on back press, after each boost and
     * after each settings click, so an ad can be ready for the next show.
     */
    private void loadInterstitial() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Replaces the default back action with a confirmation dialog. finish() runs only from the
     * positive button; the negative one just cancels the dialog.
     */
    @Override
    public void onBackPressed() {

        loadInterstitial();
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle(getResources().getString(R.string.exit_alert));
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.setMessage(getResources().getString(R.string.exit_msg));
        alertDialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so these calls stay ahead of
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Fabric.with(this, new com.crashlytics.android.a.b_2());

        setContentView(R.layout.activity_main);

        // The SDK is initialised before the event logger is created from it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        eventLogger = AppEventsLogger.newLogger(this);

        activityRef = this;

        nativeAdContainer = findViewById(R.id.native_ad);
        bannerAd = findViewById(R.id.adView);
        bannerAd.loadAd(new AdRequest.Builder().build());
        // When the banner fails to load, the native ad is tried in its place and the banner is
        // hidden.
        bannerAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
                loadNativeAd();
                bannerAd.setVisibility(View.GONE);
            }
        });
        // Without a connection the banner is hidden up front, although its load request has
        // already been sent.
        if (!isNetworkConnected()) {
            bannerAd.setVisibility(View.GONE);
        }
        // The interstitial is shown only from slideEndListener and the settings click, each time
        // after checking isLoaded.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        loadInterstitial();

        boostButton = findViewById(R.id.boost);
        fastChargeButton = findViewById(R.id.fastcharge);
        powerUsesButton = findViewById(R.id.poweruses);
        settingsButton = findViewById(R.id.settings);
        appGrid = findViewById(R.id.gridView);
        appNameText = findViewById(R.id.app_name);
        batteryLevelText = findViewById(R.id.bt_level);
        remainingTimeText = findViewById(R.id.rmt);
        remainingTimeLabel = findViewById(R.id.rmt_text);
        temperatureText = findViewById(R.id.tmp);
        temperatureLabel = findViewById(R.id.tmp_text);
        voltageText = findViewById(R.id.vlt);
        voltageLabel = findViewById(R.id.vlt_text);
        healthText = findViewById(R.id.hlt);
        healthLabel = findViewById(R.id.hlt_text);
        runningAppsText = findViewById(R.id.rn_apps);
        ramText = findViewById(R.id.ram);
        ramLabel = findViewById(R.id.ram_text);
        settingsText = findViewById(R.id.settings_text);
        powerUsesText = findViewById(R.id.poweruses_text);
        boostText = findViewById(R.id.boost_text);
        fastChargeText = findViewById(R.id.fastcharge_text);
        statusBarText = findViewById(R.id.status_bar_text);

        // One asset font, applied bold to the text views below.
        typeface = Typeface.createFromAsset(this.getAssets(), "AlegreyaSans-Light.ttf");

        appNameText.setTypeface(typeface, Typeface.BOLD);
        remainingTimeText.setTypeface(typeface, Typeface.BOLD);
        remainingTimeLabel.setTypeface(typeface, Typeface.BOLD);
        temperatureText.setTypeface(typeface, Typeface.BOLD);
        temperatureLabel.setTypeface(typeface, Typeface.BOLD);
        voltageText.setTypeface(typeface, Typeface.BOLD);
        voltageLabel.setTypeface(typeface, Typeface.BOLD);
        batteryLevelText.setTypeface(typeface, Typeface.BOLD);
        healthText.setTypeface(typeface, Typeface.BOLD);
        healthLabel.setTypeface(typeface, Typeface.BOLD);
        statusBarText.setTypeface(typeface, Typeface.BOLD);
        runningAppsText.setTypeface(typeface, Typeface.BOLD);
        ramText.setTypeface(typeface, Typeface.BOLD);
        ramLabel.setTypeface(typeface, Typeface.BOLD);
        settingsText.setTypeface(typeface, Typeface.BOLD);
        powerUsesText.setTypeface(typeface, Typeface.BOLD);
        boostText.setTypeface(typeface, Typeface.BOLD);
        fastChargeText.setTypeface(typeface, Typeface.BOLD);

        statusBarImage = findViewById(R.id.status_bar);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        // Slides the status bar image in from one screen width to the left over one second,
        // repeated per repeatCount.
        slideAnimation = new TranslateAnimation(-screenWidth, 0, 0, 0);
        slideAnimation.setDuration(1000);
        slideAnimation.setRepeatCount(repeatCount);

        chargingIndicator = findViewById(R.id.charging_indicator);
        chargingIndicator.setVisibility(View.GONE);
        // A pulse from transparent to half opacity over two seconds, reversing without end. The
        // battery receiver starts or clears it on the charging indicator.
        chargingAnimation = new AlphaAnimation(0.0f, 0.5f);
        chargingAnimation.setInterpolator(new DecelerateInterpolator());
        chargingAnimation.setDuration(2000);
        chargingAnimation.setRepeatCount(Animation.INFINITE);
        chargingAnimation.setRepeatMode(Animation.REVERSE);
        chargingIndicator.setAnimation(chargingAnimation);

        boostBackground = findViewById(R.id.boostback);
        boostFront = findViewById(R.id.boostfront);
        // Hidden until the post-boost runnable shows it with the finishing spin; the end of that
        // spin hides it again.
        boostFront.setVisibility(View.INVISIBLE);

        temperatureGauge = findViewById(R.id.gauge_view);
        voltageGauge = findViewById(R.id.gauge_view1);

        // Starts UsesUpdateService only if it is not already running. The service holds the
        // timeLeft and timeCompensation values this activity reads and writes.
        if (!isServiceRunning(UsesUpdateService.class)) {
            startService(new Intent(this, UsesUpdateService.class));
        }

        // Registered after every view the receiver touches has been looked up; onDestroy
        // unregisters it.
        registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        handler = new Handler();

        // Runs every second on the Handler's thread. timeLeft is in hours as a float. A value of 0
        // or less, or an infinite value, shows the estimating text. Otherwise 3.75 becomes "3h
        // 45m": whole hours, then the fractional part times 60.
        updateRunnable = new Runnable() {

            @Override
            public void run() {
                float time = UsesUpdateService.timeLeft;
                if (time <= 0) {
                    remainingTimeText.setText(getResources().getString(R.string.est).toString());
                } else if (Float.isInfinite(time)) {
                    remainingTimeText.setText(getResources().getString(R.string.est).toString());
                } else {
                    int hours = (int) time;
                    int mins = (int) ((time - hours) * 60);
                    remainingTimeText.setText(hours + "h " + mins + "m");
                }
                DecimalFormat df = new DecimalFormat("##.##");
                ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                MemoryInfo memInfo = new MemoryInfo();
                manager.getMemoryInfo(memInfo);
                // Percent used comes from ActivityManager: 4,000,000,000 total with 1,000,000,000
                // available gives 75. The two text figures come from getUsedMemoryText and
                // getTotalMemoryText, whose totals have different sources (totalMem versus
                // /proc/meminfo).
                float totMem = memInfo.totalMem;
                float usedMem = totMem - memInfo.availMem;
                float percentUsed = usedMem / totMem * 100;
                String usedMemText = getUsedMemoryText();
                String totalMemText = getTotalMemoryText();

                ramText.setText(" " + df.format(percentUsed) + "% (" + usedMemText + "/" + totalMemText + ")");
                // Re-posts itself, so the loop continues until onDestroy removes the callback.
                handler.postDelayed(this, 1000);
            }
        };
        // The first update runs synchronously, so the texts are filled before the first second
        // passes.
        updateRunnable.run();

        // A full turn around the view's centre in two seconds, reused in both the shrink and grow
        // versions of animationSet.
        boostRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        boostRotateAnimation.setDuration(2000);
        boostRotateAnimation.setRepeatCount(0);

        // Initial grow from 0 to 1 about the top-left corner. The boost click replaces it with a
        // shrink before each run.
        scaleAnimation = new ScaleAnimation(0, 1, 0, 1);
        scaleAnimation.setDuration(2000);
        scaleAnimation.setRepeatCount(0);

        // true makes the children share the set's interpolator.
        animationSet = new AnimationSet(true);
        animationSet.addAnimation(boostRotateAnimation);
        animationSet.addAnimation(scaleAnimation);

        // Spins the boost button in 100 ms turns without end, so it runs until clearAnimation in
        // the post-boost runnable. Its start and end callbacks swap the button's background.
        spinAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(100);
        spinAnimation.setRepeatCount(Animation.INFINITE);

        // Six 800 ms turns, about 4.8 seconds in all.
        finishRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        finishRotateAnimation.setDuration(800);
        finishRotateAnimation.setRepeatCount(5);

        // Attached to animationSet only for the shrink run, so it fires once per boost, about two
        // seconds after the click.
        boostEndListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {

                // Set a fixed manual screen brightness, or ask for the permission to do so
                ContentResolver contentResolver = getContentResolver();
                // From Android M, writing system settings needs a user grant. With the grant,
                // brightness switches to manual mode at 100 on the 0–255 scale; without it, the
                // grant screen opens. Below M neither happens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(MainActivity.this)) {
                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 100);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                // After 500 ms the runnable measures free memory again and computes
                // memoryFreedPercent. It raises timeCompensation only when the new figure is
                // larger. It then rebuilds animationSet as a grow with no listener, so the grow
                // does not rerun this code. Finally it refreshes the icon grid and starts the
                // finishing spin. An exception is printed and the remaining steps are skipped.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            MemoryInfo memInfo = new MemoryInfo();
                            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                            manager.getMemoryInfo(memInfo);
                            float totMem = memInfo.totalMem;
                            availableMemory = memInfo.availMem;
                            memoryFreedPercent = ((availableMemory - memoryBeforeBoost) / totMem) * 100;
                            if (memoryFreedPercent > UsesUpdateService.timeCompensation) {
                                UsesUpdateService.timeCompensation = memoryFreedPercent;
                            }
                            appGrid.setVisibility(View.VISIBLE);
                            List<Animation> animations = animationSet.getAnimations();
                            animations.clear();
                            scaleAnimation = new ScaleAnimation(0, 1, 0, 1);
                            scaleAnimation.setDuration(2000);
                            scaleAnimation.setRepeatCount(0);

                            animationSet.addAnimation(boostRotateAnimation);
                            animationSet.addAnimation(scaleAnimation);
                            animationSet.setAnimationListener(null);
                            PackageManager packageManager = getPackageManager();
                            appIcons = new ArrayList<>();
                            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                            // Fetching icons of running apps
                            for (RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                                try {
                                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(process.processName, PackageManager.GET_META_DATA);
                                    CharSequence appName = packageManager.getApplicationLabel(applicationInfo);
                                    Drawable icon = getPackageManager().getApplicationIcon(packageManager.getApplicationInfo(process.processName, PackageManager.GET_META_DATA).packageName);
                                    appIcons.add(icon);
                                    Log.w("Killed: ", appName.toString());
                                } catch (Exception e) {

                                }
                            }
                            gridAdapter = new GridAdapter(MainActivity.this, R.layout.grid_item_layout, appIcons);
                            appGrid.setAdapter(gridAdapter);
                            // Clearing the button's animation ends the endless spin started by the
                            // click.
                            boostButton.clearAnimation();
                            boostFront.setVisibility(View.VISIBLE);
                            boostFront.setAnimation(finishRotateAnimation);
                            boostFront.startAnimation(finishRotateAnimation);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, 500);
                // Runs right away, before the delayed runnable, so the grid is hidden during the
                // 500 ms gap and then shown with the new icons.
                appGrid.setVisibility(View.INVISIBLE);
            }
        };

        spinAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                boostButton.setBackgroundResource(R.drawable.boost1);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                boostButton.setBackgroundResource(R.drawable.boost);
            }
        });

        finishRotateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                boostFront.setVisibility(View.INVISIBLE);
                // Re-enabling only here keeps a second boost from starting while the finishing
                // spin is on screen.
                boostButton.setEnabled(true);
            }
        });

        // Listener for slideAnimation, set in the boost click. Start shows the first message. With
        // four repeats, the branches for 4, 3, 2 and 1 run in turn and show messages two to five.
        slideEndListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                statusBarText.setText(getResources().getString(R.string.anim_text1).toString());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (repeatCount == 4) {
                    statusBarText.setText(getResources().getString(R.string.anim_text2));
                    repeatCount--;
                } else if (repeatCount == 3) {
                    statusBarText.setText(getResources().getString(R.string.anim_text3));
                    repeatCount--;
                } else if (repeatCount == 2) {
                    statusBarText.setText(getResources().getString(R.string.anim_text4));
                    repeatCount--;
                } else if (repeatCount == 1) {
                    statusBarText.setText(getResources().getString(R.string.anim_text5));
                    repeatCount--;
                } else if (repeatCount == 0) {
                    statusBarText.setText(getResources().getString(R.string.anim_text5));
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The slide ends about five seconds after the click. By then the shrink (about 2
                // s) and the 500 ms delay have passed and memoryFreedPercent is set, so the new
                // value is shown, with at most two decimals.
                statusBarText.setText(getResources().getString(R.string.boosed_text).toString() + " " + new DecimalFormat("##.##").format(memoryFreedPercent) + "%");
                statusBarImage.clearAnimation();
                repeatCount = 4;
                // A fresh slideAnimation with the reset count is built for the next click, which
                // attaches the listener again.
                slideAnimation = new TranslateAnimation(-screenWidth, 0, 0, 0);
                slideAnimation.setDuration(1000);
                slideAnimation.setRepeatCount(repeatCount);
                // Shows the interstitial only if one finished loading, then requests the next.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                loadInterstitial();
            }
        };

        // Fills the grid once at startup with icons of running processes. Unlike the boost click,
        // nothing is killed here.
        PackageManager packageManager = getPackageManager();
        appIcons = new ArrayList<>();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // Fetching icons of running apps
        for (RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(process.processName, PackageManager.GET_META_DATA);
                CharSequence appName = packageManager.getApplicationLabel(applicationInfo);
                Drawable icon = getPackageManager().getApplicationIcon(packageManager.getApplicationInfo(process.processName, PackageManager.GET_META_DATA).packageName);
                appIcons.add(icon);
                Log.w("Killed: ", appName.toString());
            } catch (Exception e) {

            }
        }
        gridAdapter = new GridAdapter(this, R.layout.grid_item_layout, appIcons);
        appGrid.setAdapter(gridAdapter);

        powerUsesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                PackageManager pm = getPackageManager();
                // Starts the power usage screen only when some activity resolves the intent, and
                // logs the event only in that case.
                if (pm.resolveActivity(intent, 0) != null) {
                    startActivity(intent);
                    eventLogger.logEvent("MainScreen_ButtonUsage_Clicked");
                }
            }

        });

        fastChargeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isCharging;
                // Passing a null receiver returns the current sticky battery intent without
                // registering anything. Only BATTERY_STATUS_CHARGING opens FastChargingActivity.
                // Any other status, including full, logs the off event and shows a toast.
                Intent batteryStatus = getApplicationContext().registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
                if (!isCharging) {
                    eventLogger.logEvent("MainScreen_ButtonFastCharge_Clicked_Off");
                }
                if (isCharging) {
                    startActivity(new Intent(MainActivity.this, FastChargingActivity.class));
                    eventLogger.logEvent("MainScreen_ButtonFastCharge_Clicked_On");
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ps_not_connected).toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
                eventLogger.logEvent("MainScreen_ButtonSetting_Clicked");
                // The interstitial, if loaded, is shown after SettingActivity is started.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                loadInterstitial();
            }
        });

        boostButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Order matters here. The button stays disabled until the finishing spin ends.
                // animationSet is refilled with a shrink and boostEndListener, and the slide
                // starts. Free memory is sampled before any process is killed, so the later
                // difference measures what the kills released.
                eventLogger.logEvent("MainScreen_ButtonBoot_Clicked");
                boostButton.setEnabled(false);
                boostButton.setAnimation(spinAnimation);
                boostButton.startAnimation(spinAnimation);
                // getAnimations returns the set's own list, so clearing it empties the set before
                // the two new children are added.
                List<Animation> animations = animationSet.getAnimations();
                animations.clear();
                scaleAnimation = new ScaleAnimation(1, 0, 1, 0);
                scaleAnimation.setDuration(2000);
                scaleAnimation.setRepeatCount(0);
                animationSet.addAnimation(boostRotateAnimation);
                animationSet.addAnimation(scaleAnimation);
                animationSet.setAnimationListener(boostEndListener);
                statusBarImage.setAnimation(slideAnimation);
                statusBarImage.startAnimation(slideAnimation);
                slideAnimation.setAnimationListener(slideEndListener);
                appGrid.setVisibility(View.VISIBLE);
                MemoryInfo memInfo = new MemoryInfo();
                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(memInfo);
                memoryBeforeBoost = memInfo.availMem;
                PackageManager packageManager = getPackageManager();
                appIcons = new ArrayList<>();
                for (RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                    try {
                        ApplicationInfo pInfo1 = packageManager.getApplicationInfo(process.processName, PackageManager.GET_META_DATA);
                        CharSequence appName = packageManager.getApplicationLabel(pInfo1);
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(process.processName, PackageManager.GET_META_DATA);
                        Drawable icon = getPackageManager().getApplicationIcon(applicationInfo.packageName);
                        appIcons.add(icon);
                        // Kills background processes of each package resolved from a running
                        // process name, after collecting its icon.
                        activityManager.killBackgroundProcesses(applicationInfo.packageName);
                        Log.w("Killed: ", appName.toString());
                    } catch (Exception e) {

                    }
                }
                // The new adapter's cells attach animationSet, and starting it plays the shrink on
                // them; the set's end triggers boostEndListener.
                gridAdapter = new GridAdapter(MainActivity.this, R.layout.grid_item_layout, appIcons);
                appGrid.setAdapter(gridAdapter);
                animationSet.start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate: stops the one-second loop, unregisters the battery receiver, and
        // releases the banner and any native ad.
        super.onDestroy();
        handler.removeCallbacks(updateRunnable);
        unregisterReceiver(this.batteryReceiver);
        bannerAd.destroy();
        if (nativeAd != null) {
            nativeAd.destroy();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with activateApp in onResume, so the logger sees when this screen is in front.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    /**
     * Each call site builds a new icon list and a new adapter rather than changing an old one.
     */
    public class GridAdapter extends ArrayAdapter<Drawable> {
        /**
         * The initial empty list is replaced by the constructor's argument.
         */
        private ArrayList<Drawable> icons = new ArrayList<>();
        private Context context;
        private int itemLayout;

        public GridAdapter(Context context, int layout, ArrayList<Drawable> icons) {
            super(context, layout, icons);
            this.itemLayout = layout;
            this.context = context;
            this.icons = icons;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(itemLayout, parent, false);
                holder = new ViewHolder();
                holder.imageView = row.findViewById(R.id.grid_item_image);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            holder.imageView.setImageDrawable(icons.get(position));
            // Every cell shares the single animationSet, so one start animates all visible icons
            // together.
            holder.imageView.setAnimation(animationSet);
            return row;
        }
    }
}
