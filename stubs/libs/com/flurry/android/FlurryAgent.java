/*
 * STAND-IN for the analytics service, which is not served here: a session start sends nothing.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
    }
}
