// Stand-in for Facebook's app events logger: events are written to the log, not sent.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i(TAG, eventName);
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
