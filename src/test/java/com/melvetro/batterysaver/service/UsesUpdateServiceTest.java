/*
 * Robolectric tests of UsesUpdateService: the battery readings it stores in BatteryUsesDatabase,
 * the time-left estimate it derives from them, the compensation that stretches that estimate, its
 * notification and its spoken alerts. Each test sets the battery through TestPhone and creates the
 * service. It then advances the clock with TestPhone.idle and reads the database or the static
 * timeLeft and timeCompensation, which are zeroed after each test.
 */
package com.melvetro.batterysaver.service;

import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.melvetro.batterysaver.BatteryLevelRecord;
import com.melvetro.batterysaver.BatteryUsesDatabase;
import com.melvetro.batterysaver.TestPhone;
import com.melvetro.batterysaver.activity.FastChargingActivity;
import com.melvetro.batterysaver.activity.MainActivity;
import com.melvetro.batterysaver.activity.SettingActivity;
import com.mobileplus.battery.samsung.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsesUpdateServiceTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(TestPhone.app());
    private final BatteryUsesDatabase database = new BatteryUsesDatabase(TestPhone.app());

    @After
    public void resetService() {
        UsesUpdateService.timeLeft = 0;
        UsesUpdateService.timeCompensation = 0;
    }

    /**
     * Only creates the service; no start command is sent.
     */
    private static ServiceController<UsesUpdateService> start() {
        return Robolectric.buildService(UsesUpdateService.class).create();
    }

    /**
     * Treats the end of the list as the newest reading, as the one-minute test relies on; an empty
     * list throws IndexOutOfBoundsException.
     */
    private static BatteryLevelRecord last(List<BatteryLevelRecord> records) {
        return records.get(records.size() - 1);
    }

    private static String started() {
        return shadowOf(TestPhone.app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void seedsTheFirstRunRowsOnlyOnce() {
        TestPhone.battery(50, BATTERY_STATUS_DISCHARGING);
        ServiceController<UsesUpdateService> service = start();
        assertEquals(12, database.loadRecords().size());
        service.destroy();
        start();
        // A second creation leaves a single row rather than adding another 12.
        assertEquals(1, database.loadRecords().size());
    }

    @Test
    public void recordsTheChargeOrIdleLevelEachMinute() {
        TestPhone.battery(50, BATTERY_STATUS_DISCHARGING);
        start();
        // Levels are stored as strings with a leading space.
        assertEquals(" 50", last(database.loadRecords()).getIdleLevel());
        TestPhone.battery(51, BATTERY_STATUS_CHARGING);
        TestPhone.idle(59);
        // At 59 seconds the table still holds the 12 rows from creation; the next reading comes at
        // the minute.
        assertEquals(12, database.loadRecords().size());
        TestPhone.idle(1);
        BatteryLevelRecord record = last(database.loadRecords());
        assertEquals(" 51", record.getChargeLevel());
        // While charging, the row holds the reading as its charge level and " 0" as its idle
        // level.
        assertEquals(" 0", record.getIdleLevel());
    }

    @Test
    public void estimatesDischargingFromIdleReadingsIgnoringJumps() {
        // Idle readings, newest first: 50 27 28 28 28 28 28 29 29 29 29 30; the jump of 23 counts 0.
        TestPhone.battery(50, BATTERY_STATUS_DISCHARGING);
        start();
        // In time order the readings 30 down to 27 drop 3 over 11 steps, and 27 to 50 adds
        // nothing. That gives 11/3 minutes a percent, times 50 percent: about 183 minutes, or 3.06
        // hours.
        assertEquals(11f / 3 * 50 / 60, UsesUpdateService.timeLeft, 0.001f);
    }

    @Test
    public void estimatesChargingFromChargeReadingsCountingJumpsAsOne() {
        // Charge readings, newest first: 40 29 28 28 28 27 27 27 26 26 26 25.
        TestPhone.battery(40, BATTERY_STATUS_CHARGING);
        start();
        // Oldest to newest the rises are four steps of 1 plus the jump 29 to 40 counted as 1, so 5
        // over 11 steps. At 2.2 minutes a percent, the 60 percent left to full takes 132 minutes,
        // or 2.2 hours.
        assertEquals(11f / 5 * 60 / 60, UsesUpdateService.timeLeft, 0.001f);
    }

    @Test
    public void estimateUsesOnlyTheLast51Readings() {
        // Readings 100 down to 80, then 50 of 79: the last 51 hold one drop of 1 in 50 steps.
        prefs.edit().putBoolean("adddata", false).commit();
        TestPhone.battery(79, BATTERY_STATUS_DISCHARGING);
        start();
        for (int level = 100; level > 79; level--) {
            database.saveRecord(new BatteryLevelRecord(" 0", " " + level));
        }
        for (int i = 0; i < 50; i++) {
            database.saveRecord(new BatteryLevelRecord(" 0", " 79"));
        }
        TestPhone.idle(5);
        // The last 51 rows are 80 then fifty 79s, a drop of 1 in 50 steps. That gives 50 minutes a
        // percent, times 79: 3950 minutes, about 65.8 hours.
        assertEquals(50f * 79 / 60, UsesUpdateService.timeLeft, 0.001f);
    }

    @Test
    public void estimateWaitsForReadingsAndGoesOnAfterThePlugIsIn() {
        prefs.edit().putBoolean("adddata", false).commit();
        TestPhone.battery(50, BATTERY_STATUS_FULL);
        start();
        // A full battery at creation records no row and leaves timeLeft at 0.
        assertTrue(database.loadRecords().isEmpty());
        assertEquals(0f, UsesUpdateService.timeLeft, 0);
        TestPhone.battery(50, BATTERY_STATUS_CHARGING);
        TestPhone.idle(60);
        TestPhone.battery(51, BATTERY_STATUS_CHARGING);
        TestPhone.idle(65);
        // Readings at 60 and 120 seconds rise from 50 to 51 in one step. At 1 minute a percent,
        // the 49 percent left takes 49 minutes.
        assertEquals(49f / 60, UsesUpdateService.timeLeft, 0.001f);
    }

    @Test
    public void compensationLengthensTheTimeLeftAndDecays() {
        UsesUpdateService.timeCompensation = 10;
        TestPhone.battery(50, BATTERY_STATUS_DISCHARGING);
        start();
        // A compensation of 10 adds 10 percent to the estimate and falls by 0.083 on this first
        // update.
        assertEquals(11f / 3 * 50 / 60 * 1.1f, UsesUpdateService.timeLeft, 0.001f);
        assertEquals(10 - 0.083f, UsesUpdateService.timeCompensation, 0.0001f);
        UsesUpdateService.timeCompensation = 0.05f;
        TestPhone.idle(5);
        // 0.05 minus 0.083 would go below zero; the value stops at 0 instead.
        assertEquals(0f, UsesUpdateService.timeCompensation, 0);
    }

    @Test
    public void notificationShowsTimeLeftAndLevelOpensTheScreensAndFollowsTheSetting() {
        TestPhone.battery(50, BATTERY_STATUS_DISCHARGING);
        start();
        TestPhone.battery(50, BATTERY_STATUS_DISCHARGING);
        NotificationManager manager =
                (NotificationManager) TestPhone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(R.drawable.s50, notification.getSmallIcon().getResId());
        View view = notification.contentView.apply(TestPhone.app(), null);
        // The 3.056-hour idle-readings estimate shows as 3h 3m: 0.056 hours is 3.3 minutes, cut to
        // 3.
        assertEquals(TestPhone.app().getString(R.string.timeleft) + " 3h 3m ",
                ((TextView) view.findViewById(R.id.text)).getText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        view.findViewById(R.id.image1).performClick();
        assertEquals(SettingActivity.class.getName(), started());
        view.findViewById(R.id.image2).performClick();
        assertEquals(FastChargingActivity.class.getName(), started());
        prefs.edit().putBoolean("noti", false).commit();
        TestPhone.battery(49, BATTERY_STATUS_DISCHARGING);
        // With noti off, the next battery change removes the notification.
        assertNull(shadowOf(manager).getNotification(0));
    }

    @Test
    public void speaksLowAndFullBatteryWhenTheAnnouncerAllows() {
        TestPhone.battery(50, BATTERY_STATUS_DISCHARGING);
        start();
        TestPhone.battery(15, BATTERY_STATUS_DISCHARGING);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(TestPhone.app().getString(R.string.bt_low), speech.getLastSpokenText());
        TestPhone.battery(100, BATTERY_STATUS_FULL);
        assertEquals(TestPhone.app().getString(R.string.bt_full), speech.getLastSpokenText());
        speech.clearLastSpokenText();
        prefs.edit().putBoolean("btan", false).commit();
        TestPhone.battery(14, BATTERY_STATUS_DISCHARGING);
        assertNull(speech.getLastSpokenText());
    }
}
