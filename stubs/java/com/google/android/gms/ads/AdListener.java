/*
 * Stand-in for Google Mobile Ads' AdListener (see AdView.java): told when an interstitial closes.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
