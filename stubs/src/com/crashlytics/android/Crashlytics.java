/*
 * Stand-in for the Crashlytics crash-reporting SDK, which needs Google's servers. It keeps only
 * the member that the app calls and writes each reported exception to the device log instead.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "reported exception", throwable);
    }
}
