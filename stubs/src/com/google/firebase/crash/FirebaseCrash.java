/*
 * Stand-in for Firebase Crash Reporting, which needs Google's servers. It keeps only the members
 * that the app calls and writes reports to the device log instead.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void report(Throwable throwable) {
        Log.e(TAG, "reported exception", throwable);
    }

    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
