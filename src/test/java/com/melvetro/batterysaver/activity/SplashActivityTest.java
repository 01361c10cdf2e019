/*
 * Tests SplashActivity's timing. With network an ad card fades in between one and three seconds
 * and the activity waits for the skip button; without network the main screen opens by itself
 * after two seconds. Skipping early opens it once, with no second launch when the delay runs out.
 */
package com.melvetro.batterysaver.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.melvetro.batterysaver.TestPhone;
import com.mobileplus.battery.samsung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static String started(SplashActivity activity) {
        // getNextStartedActivity removes what it returns, so a later null means nothing else was
        // started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void flipsToTheAdCardWhenAnAdHasLoaded() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestPhone.idle(1);
        // The card is still transparent after one second and fully shown after three.
        assertEquals(0f, activity.findViewById(R.id.native_ad_card).getAlpha(), 0);
        TestPhone.idle(2);
        assertEquals(1f, activity.findViewById(R.id.native_ad_card).getAlpha(), 0);
        // While the ad card is shown the main screen does not open by itself.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.skip_ad).performClick();
        assertEquals(MainActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensTheMainScreenWhenNoAdHasLoaded() {
        // With no active network no ad loads.
        shadowOf((ConnectivityManager) TestPhone.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestPhone.idle(1);
        // Nothing opens after one second; the main screen opens after the second.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestPhone.idle(1);
        assertEquals(MainActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skippingBeforeTheDelayOpensTheMainScreenOnce() {
        shadowOf((ConnectivityManager) TestPhone.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Skipping at once opens the main screen; two more seconds start nothing further.
        activity.findViewById(R.id.skip_ad).performClick();
        assertEquals(MainActivity.class.getName(), started(activity));
        TestPhone.idle(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
