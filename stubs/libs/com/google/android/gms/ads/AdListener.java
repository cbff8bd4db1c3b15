/*
 * STAND-IN for the ad service's listener (see AdView).
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }
}
