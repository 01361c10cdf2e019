/*
 * Sets the simulated phone state for Robolectric tests. battery posts a sticky battery broadcast
 * and runs the main looper so registered receivers see it at once; an activity built later also
 * gets it when it registers. memory and runningApps set what the activity manager reports, and
 * idle advances the main looper clock so delayed tasks run.
 */
package com.melvetro.batterysaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The phone state that the tests set: the sticky battery broadcast and the activity manager. */
public final class TestPhone {
    /**
     * The Robolectric application of the current test.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void battery(int level, int status, int health, int temperature, int voltage) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_HEALTH, health);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        intent.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
        app().sendStickyBroadcast(intent);
        // Without running the looper, receivers would not see the broadcast before the test's
        // assertions.
        ShadowLooper.idleMainLooper();
    }

    public static void battery(int level, int status) {
        // Temperature is in tenths of a degree and voltage in millivolts, so these defaults mean
        // 30.0 °C and 4.0 V.
        battery(level, status, BatteryManager.BATTERY_HEALTH_GOOD, 300, 4000);
    }

    /**
     * Both values are in bytes.
     */
    public static void memory(long total, long available) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = total;
        info.availMem = available;
        activityManager().setMemoryInfo(info);
    }

    /** Installs each package and lists it, after the app's own process, as running. */
    public static void runningApps(String... packages) {
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // The app's own process always comes first, so a call with no packages still reports one
        // running process.
        processes.add(new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1,
                new String[] {app().getPackageName()}));
        // Every listed package gets an icon so code that loads app icons finds one: green for the
        // app itself, blue for the others.
        packageManager.setApplicationIcon(app().getPackageName(), new ColorDrawable(Color.GREEN));
        for (String packageName : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            packageManager.installPackage(info);
            packageManager.setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
            processes.add(new ActivityManager.RunningAppProcessInfo(packageName, 2,
                    new String[] {packageName}));
        }
        // Replaces the whole process list, so each call forgets the previous one.
        activityManager().setProcesses(processes);
    }

    /**
     * The shadow's getBackgroundPackage tells which package was last passed to
     * killBackgroundProcesses.
     */
    public static ShadowActivityManager activityManager() {
        return shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE));
    }

    /**
     * Runs tasks due within the given seconds; idle(0) runs only what is already due.
     */
    public static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }
}
