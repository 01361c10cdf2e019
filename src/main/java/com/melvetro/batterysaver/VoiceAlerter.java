package com.melvetro.batterysaver;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

/**
 * Speaks the battery alerts and the power changes.
 */
public class VoiceAlerter {
	private final TextToSpeech textToSpeech;
	private int lastLevel = -1;

	public VoiceAlerter(Context context) {
		textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
			}
		});
	}

	public void speak(String text, float volume) {
		Bundle params = new Bundle();
		params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
		textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params, null);
	}

	/**
	 * Called on every battery broadcast: a new level of 15 or below while not charging speaks
	 * lowText, a new level of 100 speaks fullText, each when its alert is on.
	 */
	public void onStreamChanged(int level, boolean isCharging, String lowText,
			String fullText, boolean lowAlert, boolean fullAlert) {
		if (level == lastLevel) {
			return;
		}
		lastLevel = level;
		if (lowAlert && !isCharging && level <= 15) {
			speak(lowText, 1f);
		} else if (fullAlert && level == 100) {
			speak(fullText, 1f);
		}
	}
}
