/*
 * Tests SettingActivity's check boxes against the default shared preferences: all start checked, a
 * click writes false under the box's key, the state survives a restart, and the announcer box
 * enables or disables three sub-options. It also checks that a failed banner gives way to the
 * native ad.
 */
package com.melvetro.batterysaver.activity;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.melvetro.batterysaver.TestPhone;
import com.mobileplus.battery.samsung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * CHECKS and KEYS are parallel: index i pairs a box with its preference key.
     */
    private static final int[] CHECKS = {R.id.fast_charge_check, R.id.noti_icon_check,
            R.id.bt_an_check, R.id.bt_level_check, R.id.bt_full_check, R.id.power_state_check};
    private static final String[] KEYS = {"fc", "noti", "btan", "btlevel", "btfull", "pschange"};

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(TestPhone.app());

    private SettingActivity start() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static CheckBox check(SettingActivity activity, int id) {
        return (CheckBox) activity.findViewById(id);
    }

    @Test
    public void eachCheckBoxStoresItsSettingAllOnByDefault() {
        SettingActivity activity = start();
        for (int i = 0; i < CHECKS.length; i++) {
            assertTrue(KEYS[i], check(activity, CHECKS[i]).isChecked());
        }
        // Clicked last to first, so the announcer's three sub-options are turned off before the
        // announcer itself.
        for (int i = CHECKS.length - 1; i >= 0; i--) {
            check(activity, CHECKS[i]).performClick();
            assertFalse(KEYS[i], prefs.getBoolean(KEYS[i], true));
        }
        // Turns the announcer back on and writes true; the relaunch then shows fast charge and
        // full alert still off, read from the stored keys.
        check(activity, R.id.bt_an_check).performClick();
        assertTrue(prefs.getBoolean("btan", false));
        activity = start();
        assertFalse(check(activity, R.id.fast_charge_check).isChecked());
        assertFalse(check(activity, R.id.bt_full_check).isChecked());
    }

    @Test
    public void announcerEnablesOrDisablesItsThreeSubOptions() {
        // Written synchronously so the activity reads it when it starts.
        prefs.edit().putBoolean("btan", false).commit();
        SettingActivity activity = start();
        int[] subOptions = {R.id.bt_level_check, R.id.bt_full_check, R.id.power_state_check};
        for (int id : subOptions) {
            // Disabled but still checked, as no key has been stored for them.
            assertFalse(check(activity, id).isEnabled());
            assertTrue(check(activity, id).isChecked());
        }
        check(activity, R.id.bt_an_check).performClick();
        for (int id : subOptions) {
            assertTrue(check(activity, id).isEnabled());
        }
        check(activity, R.id.bt_an_check).performClick();
        for (int id : subOptions) {
            assertFalse(check(activity, id).isEnabled());
        }
        // Toggling the announcer enables and disables the sub-options without writing their keys.
        assertFalse(prefs.contains("btlevel"));
    }

    @Test
    public void failedBannerFallsBackToTheNativeAd() {
        SettingActivity activity = start();
        TestPhone.idle(1);
        // One second is enough for the banner to be hidden and the native ad shown.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.native_ad).getVisibility());
        assertNotNull(activity.findViewById(R.id.native_ad_call_to_action));
    }
}
