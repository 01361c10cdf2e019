// Stand-in for Fabric, which starts crash-reporting kits: here it only logs which kits it started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Started " + kit.getClass().getName());
        }
    }
}
