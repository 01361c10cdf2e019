/*
 * Shows a full-screen charging panel that first asks the system to kill the background processes
 * of every package listed in each running process, then registers for the battery broadcast. Each
 * broadcast writes the level as a percentage and turns the static UsesUpdateService.timeLeft, read
 * fresh every time, into hours and minutes. The receiver is registered at the end of onCreate and
 * unregistered in onDestroy.
 */
package com.melvetro.batterysaver.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melvetro.batterysaver.service.UsesUpdateService;
import com.mobileplus.battery.samsung.R;

/**
 * Opened while charging: stops the background apps and shows the level and the time until full.
 */
public class FastChargingActivity extends Activity {

    TextView titleText;
    TextView levelText;
    TextView timeText;
    Typeface typeface;

    /**
     * Built in a field initialiser but touching the text views, so it must not be registered
     * before onCreate has looked them up.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the level extra shows "0%".
            levelText.setText(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) + "%");
            // timeLeft is in hours, shown as on the main screen.
            float time = UsesUpdateService.timeLeft;
            String left;
            // Zero, negative and infinite times all show the estimating text instead of a
            // duration.
            if (time <= 0 || Float.isInfinite(time)) {
                left = getResources().getString(R.string.est);
            } else {
                int hours = (int) time;
                // Minutes are truncated, not rounded: 2.75 gives hours 2 and (0.75 * 60) = 45, so
                // "2h 45m".
                left = hours + "h " + (int) ((time - hours) * 60) + "m";
            }
            timeText.setText(getResources().getString(R.string.rmt_ch_text) + " " + left);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fast_charging);

        titleText = findViewById(R.id.fast_charging_title);
        levelText = findViewById(R.id.fast_charging_level);
        timeText = findViewById(R.id.fast_charging_time);

        // Loaded once and applied in bold to all three views.
        typeface = Typeface.createFromAsset(getAssets(), "AlegreyaSans-Light.ttf");
        titleText.setTypeface(typeface, Typeface.BOLD);
        levelText.setTypeface(typeface, Typeface.BOLD);
        timeText.setTypeface(typeface, Typeface.BOLD);

        // Stops the background apps, as the boost does.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // A package named in several processes is passed to killBackgroundProcesses once for each.
        for (RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            for (String packageName : process.pkgList) {
                activityManager.killBackgroundProcesses(packageName);
            }
        }

        // The battery broadcast is sticky, so the receiver runs at once with the last known state
        // and the views are filled without waiting for a change.
        registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(this.batteryReceiver);
    }
}
