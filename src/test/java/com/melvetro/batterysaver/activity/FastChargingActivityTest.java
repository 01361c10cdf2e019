/*
 * Starts FastChargingActivity with one background app and a charging battery, checks the kill
 * request, the level and the formatted time, then checks that a later broadcast refreshes both
 * views.
 */
package com.melvetro.batterysaver.activity;

import static org.junit.Assert.*;

import android.os.BatteryManager;
import android.widget.TextView;

import com.melvetro.batterysaver.TestPhone;
import com.melvetro.batterysaver.service.UsesUpdateService;
import com.mobileplus.battery.samsung.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FastChargingActivityTest {

    /**
     * timeLeft is static and outlives the activity, so it is reset for the next test.
     */
    @After
    public void resetService() {
        UsesUpdateService.timeLeft = 0;
    }

    @Test
    public void stopsBackgroundAppsAndShowsLevelAndTimeUntilFull() {
        TestPhone.runningApps("com.example.mail");
        TestPhone.battery(57, BatteryManager.BATTERY_STATUS_CHARGING);
        // Set before the activity is built, because the sticky broadcast reaches the receiver
        // during onCreate; 2.75 hours shows as 2h 45m.
        UsesUpdateService.timeLeft = 2.75f;
        FastChargingActivity activity = Robolectric.buildActivity(FastChargingActivity.class).setup().get();
        assertEquals("com.example.mail", TestPhone.activityManager().getBackgroundPackage());
        assertEquals("57%", ((TextView) activity.findViewById(R.id.fast_charging_level)).getText().toString());
        assertEquals(activity.getString(R.string.rmt_ch_text) + " 2h 45m",
                ((TextView) activity.findViewById(R.id.fast_charging_time)).getText().toString());
        // Zero makes the next broadcast show the estimating text.
        UsesUpdateService.timeLeft = 0;
        TestPhone.battery(58, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("58%", ((TextView) activity.findViewById(R.id.fast_charging_level)).getText().toString());
        assertEquals(activity.getString(R.string.rmt_ch_text) + " " + activity.getString(R.string.est),
                ((TextView) activity.findViewById(R.id.fast_charging_time)).getText().toString());
    }
}
