// Stand-in for Facebook Audience Network's AdSettings: the placeholder ad is the same on every
// device, so test devices change nothing.
package com.facebook.ads;

import java.util.Collection;

public class AdSettings {
    public static void addTestDevices(Collection<String> deviceHashes) {
    }
}
