/*
 * Drives one VoiceAlerter through a sequence of levels and checks, after each, which text was
 * spoken or that nothing was.
 */
package com.melvetro.batterysaver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceAlerterTest {

    @Test
    public void speaksLowAndFullOnlyOnANewLevelWithTheirAlertOn() {
        VoiceAlerter alerter = new VoiceAlerter(TestPhone.app());
        // The alerter creates its engine in its constructor, so the last instance made is its own.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // 15 speaks once, then repeating it is silent as the level did not change; charging or a
        // switched-off alert keeps 14, 13 and the first 100 silent; 99 changes the level, so the
        // next 100 speaks.
        Object[][] steps = {
                // level, charging, low alert, full alert, spoken
                {16, false, true, true, null},
                {15, false, true, true, "low"},
                {15, false, true, true, null},
                {14, true, true, true, null},
                {13, false, false, true, null},
                {100, true, true, false, null},
                {99, true, true, true, null},
                {100, true, true, true, "full"},
        };
        for (Object[] step : steps) {
            // Cleared before each step so a null expectation means nothing was spoken on that
            // step.
            speech.clearLastSpokenText();
            alerter.onStreamChanged((Integer) step[0], (Boolean) step[1], "low", "full",
                    (Boolean) step[2], (Boolean) step[3]);
            assertEquals("level " + step[0], step[4], speech.getLastSpokenText());
        }
    }
}
