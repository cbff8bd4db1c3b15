/*
 * STAND-IN for the ad service's banner view (Google Play services ads are not served here).
 * A plain view that requests nothing and so never loads an ad: its listener is never told of one.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
        listener = null;
    }
}
