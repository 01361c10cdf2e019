/*
 * Robolectric tests of how the app answers the boot, power-connected and power-disconnected
 * broadcasts. Setup gives a 57 percent discharging battery, creates UsesUpdateService, keeps the
 * last TextToSpeech made so what was spoken can be read, and lists the service as running. Each
 * test sends a broadcast and checks the started service or activity, the toast, the speech and the
 * static timeCompensation.
 */
package com.melvetro.batterysaver.receiver;

import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melvetro.batterysaver.TestPhone;
import com.melvetro.batterysaver.activity.FastChargingActivity;
import com.melvetro.batterysaver.service.UsesUpdateService;
import com.mobileplus.battery.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(TestPhone.app());
    private final ShadowApplication app = shadowOf(TestPhone.app());
    private ShadowTextToSpeech speech;

    @Before
    public void runService() {
        TestPhone.battery(57, BATTERY_STATUS_DISCHARGING);
        Robolectric.buildService(UsesUpdateService.class).create();
        speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(TestPhone.app(), UsesUpdateService.class);
        TestPhone.activityManager().setServices(Collections.singletonList(info));
        // Set nonzero so the plug and unplug tests can see it reset to 0.
        UsesUpdateService.timeCompensation = 5;
    }

    @After
    public void resetService() {
        // Static fields outlive a test, so they are zeroed for the next one.
        UsesUpdateService.timeLeft = 0;
        UsesUpdateService.timeCompensation = 0;
    }

    private void send(String action) {
        TestPhone.app().sendBroadcast(new Intent(action));
        TestPhone.idle(0);
    }

    @Test
    public void bootStartsTheServiceAfterASecond() {
        send(Intent.ACTION_BOOT_COMPLETED);
        // Nothing starts while the clock stands still; the service is started only after one more
        // second.
        assertNull(app.getNextStartedService());
        TestPhone.idle(1);
        assertEquals(UsesUpdateService.class.getName(),
                app.getNextStartedService().getComponent().getClassName());
        assertEquals("Boot Completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void plugResetsCompensationSpeaksAndOpensFastCharging() {
        send(Intent.ACTION_POWER_CONNECTED);
        assertEquals(0f, UsesUpdateService.timeCompensation, 0);
        assertEquals(TestPhone.app().getString(R.string.psconnected), speech.getLastSpokenText());
        assertEquals(FastChargingActivity.class.getName(),
                app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unplugSpeaksTheLevel() {
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(0f, UsesUpdateService.timeCompensation, 0);
        // The 57 comes from the battery level set in setup.
        assertEquals("Power disconnected battery level is 57percent ", speech.getLastSpokenText());
    }

    @Test
    public void settingsAndAStoppedServiceKeepThePlugQuiet() {
        prefs.edit().putBoolean("fc", false).putBoolean("pschange", false).commit();
        // Cleared so that a null afterwards means this broadcast said nothing.
        speech.clearLastSpokenText();
        send(Intent.ACTION_POWER_CONNECTED);
        assertNull(speech.getLastSpokenText());
        assertNull(app.getNextStartedActivity());
        prefs.edit().putBoolean("pschange", true).commit();
        // With no running service listed, the unplug below is expected to speak nothing and leave
        // the compensation alone, even with pschange back on.
        TestPhone.activityManager().setServices(Collections.emptyList());
        // Set back to 5 so that a 5 afterwards shows the unplug did not touch it.
        UsesUpdateService.timeCompensation = 5;
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertNull(speech.getLastSpokenText());
        assertEquals(5f, UsesUpdateService.timeCompensation, 0);
    }
}
