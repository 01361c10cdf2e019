/*
 * Tests MainActivity against a simulated phone: each test starts with a charging battery at 57%,
 * overheat health, 31.2 °C, 4.2 V and 1 GB free of 4 GB. It checks the battery panel, the
 * once-a-second refresh, the memory text, the app grid, each button, the exit dialog and the ad
 * fallback. The static UsesUpdateService fields are reset after each test because they outlive the
 * activity.
 */
package com.melvetro.batterysaver.activity;

import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melvetro.batterysaver.TestPhone;
import com.melvetro.batterysaver.service.UsesUpdateService;
import com.mobileplus.battery.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * 2^30 bytes.
     */
    private static final long GB = 1L << 30;
    private MainActivity activity;

    @Before
    public void start() {
        // Set before the activity is built so the sticky broadcast and memory info are in place
        // when it starts.
        TestPhone.battery(57, BATTERY_STATUS_CHARGING, BATTERY_HEALTH_OVERHEAT, 312, 4200);
        TestPhone.memory(4 * GB, GB);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void resetService() {
        UsesUpdateService.timeLeft = 0;
        UsesUpdateService.timeCompensation = 0;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        // Compares the drawable's resource id instead of its pixels.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void showsTheBatteryPanel() {
        assertEquals("57%", text(R.id.bt_level));
        assertEquals(R.drawable.b12, background(R.id.bt_level));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.charging_indicator).getVisibility());
        assertEquals(activity.getString(R.string.rmt_ch_text), text(R.id.rmt_text));
        assertEquals(" " + activity.getString(R.string.ovheating), text(R.id.hlt));
        assertEquals("31.2 \u00B0C", text(R.id.tmp));
        assertEquals("4.2 V", text(R.id.vlt));
    }

    @Test
    public void levelBackgroundStepsAtTheEdgesAndKeepsItOutOfRange() {
        // 10 and 11 sit on either side of a step, and 100 is the top; 101 and -1 each follow a
        // valid level and expect the background that level left.
        int[][] steps = {{10, R.drawable.b1}, {11, R.drawable.b2}, {100, R.drawable.b20},
                {101, R.drawable.b20}, {44, R.drawable.b8}, {-1, R.drawable.b8}};
        for (int[] step : steps) {
            TestPhone.battery(step[0], BATTERY_STATUS_DISCHARGING);
            assertEquals("level " + step[0], step[1], background(R.id.bt_level));
        }
    }

    @Test
    public void showsEachHealthAndChargingState() {
        // A full battery still counts as charging for the indicator.
        TestPhone.battery(57, BATTERY_STATUS_FULL, BATTERY_HEALTH_GOOD, 300, 4000);
        assertEquals(" " + activity.getString(R.string.good), text(R.id.hlt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.charging_indicator).getVisibility());
        TestPhone.battery(57, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_DEAD, 300, 4000);
        assertEquals(" " + activity.getString(R.string.dead), text(R.id.hlt));
        assertEquals(View.GONE, activity.findViewById(R.id.charging_indicator).getVisibility());
        assertEquals(activity.getString(R.string.rmt_text), text(R.id.rmt_text));
        TestPhone.battery(57, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_OVER_VOLTAGE, 300, 4000);
        assertEquals(" " + activity.getString(R.string.ovvoltage), text(R.id.hlt));
        // Cold health shows the same text as over voltage.
        TestPhone.battery(57, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_COLD, 300, 4000);
        assertEquals(" " + activity.getString(R.string.ovvoltage), text(R.id.hlt));
    }

    @Test
    public void updatesTimeLeftAndRamEverySecond() {
        // After one second 2.75 hours shows as 2h 45m, and 3 of 4 GB used shows 75%; the RAM text
        // is also the failure message.
        UsesUpdateService.timeLeft = 2.75f;
        TestPhone.idle(1);
        assertEquals("2h 45m", text(R.id.rmt));
        assertTrue(text(R.id.ram), text(R.id.ram).startsWith(" 75% (3 GB/"));
        // Infinity is shown as the estimating text.
        UsesUpdateService.timeLeft = Float.POSITIVE_INFINITY;
        TestPhone.idle(1);
        assertEquals(activity.getString(R.string.est), text(R.id.rmt));
    }

    @Test
    public void usedMemoryTakesTheLargestUnitAboveOne() {
        // Total is 4096 GB so every used value fits; 1 GB shows as 1024 MB, so a unit is used only
        // when the number in it is above one.
        long[] used = {GB, GB + GB / 2, 2048 * GB, 512 * 1024};
        String[] expected = {"1024 MB", "1.5 GB", "2 TB", "512 KB"};
        for (int i = 0; i < used.length; i++) {
            TestPhone.memory(4096 * GB, 4096 * GB - used[i]);
            assertEquals(expected[i], activity.getUsedMemoryText());
        }
        // Only the number-and-unit shape is checked, with no fixed value.
        assertTrue(activity.getTotalMemoryText().matches("[\\d.]+ [KMGT]B"));
    }

    @Test
    public void gridShowsTheRunningApps() {
        TestPhone.runningApps("com.example.mail");
        // Rebuilt after setting the processes so the grid is filled from them; 2 is the app itself
        // plus the one package.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, ((GridView) activity.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void boostStopsAppsRaisesTheCompensationAndAsksToWriteSettings() {
        // Denies writing settings, so the boost must ask for the permission screen.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        TestPhone.runningApps("com.example.mail");
        // The boost kills the listed package and disables its button until the ten seconds run
        // out; then the status text, a compensation of 5 and the re-enabled button are checked.
        click(R.id.boost);
        assertEquals("com.example.mail", TestPhone.activityManager().getBackgroundPackage());
        assertFalse(activity.findViewById(R.id.boost).isEnabled());
        TestPhone.memory(4 * GB, GB + GB / 5);
        TestPhone.idle(10);
        assertTrue(text(R.id.status_bar_text).startsWith(activity.getString(R.string.boosed_text)));
        assertEquals(5f, UsesUpdateService.timeCompensation, 0.01f);
        assertTrue(activity.findViewById(R.id.boost).isEnabled());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void boostSetsTheBrightnessWhenAllowed() throws Exception {
        // Writing settings is allowed by default here, so the brightness becomes 100 and no
        // permission screen opens.
        TestPhone.runningApps();
        click(R.id.boost);
        TestPhone.idle(10);
        assertEquals(100, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fastChargeOpensTheScreenOnlyWhileCharging() {
        // Charging opens the fast charging screen; a full battery opens nothing and shows the
        // not-connected toast.
        click(R.id.fastcharge);
        assertEquals(FastChargingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TestPhone.battery(57, BATTERY_STATUS_FULL);
        click(R.id.fastcharge);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.ps_not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void powerUsageOpensTheSystemScreenWhenThereIsOne() {
        // Without an activity that resolves the power usage intent, nothing is started.
        click(R.id.poweruses);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "PowerUsageSummary";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), info);
        click(R.id.poweruses);
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsButtonOpensTheSettings() {
        click(R.id.settings);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeClosing() {
        // The negative button keeps the activity, the positive one finishes it; idle(0) runs what
        // the click posted.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_msg), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestPhone.idle(0);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestPhone.idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedBannerFallsBackToTheNativeAd() {
        // After one second the banner is hidden and the native ad shown with its call-to-action
        // view.
        TestPhone.idle(1);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        LinearLayout nativeAd = (LinearLayout) activity.findViewById(R.id.native_ad);
        assertEquals(View.VISIBLE, nativeAd.getVisibility());
        assertNotNull(nativeAd.findViewById(R.id.native_ad_call_to_action));
        // The banner fails again, on its next refresh: the new native ad takes the old one's place.
        ((AdView) activity.findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        TestPhone.idle(1);
        // One ad-choices view and two children after a second failure show the old native ad was
        // not kept alongside the new one.
        assertEquals(2, nativeAd.getChildCount());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.ad_choices_container)).getChildCount());
    }

    @Test
    public void withoutNetworkTheAdsAreHidden() {
        // With no active network the activity is rebuilt so it starts offline; the banner is
        // hidden at once and the native ad after a second.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        TestPhone.idle(1);
        assertEquals(View.GONE, activity.findViewById(R.id.native_ad).getVisibility());
    }
}
