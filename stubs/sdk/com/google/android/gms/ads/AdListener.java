// Stand-in for Google Mobile Ads' AdListener: the callbacks that an ad view reports to.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
