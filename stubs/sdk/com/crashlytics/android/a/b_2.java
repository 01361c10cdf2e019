// Stand-in for a Crashlytics kit of Fabric (minified name): crash reports have nowhere to go here.
package com.crashlytics.android.a;

public class b_2 {
}
