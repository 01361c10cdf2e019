// Stand-in for the Crashlytics kit of Fabric: crash reports have nowhere to go here.
package com.crashlytics.android;

public class Crashlytics {
}
