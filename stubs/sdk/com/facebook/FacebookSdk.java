// Stand-in for Facebook's SDK entry point: nothing to set up without Facebook's servers.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
