/*
 * Stand-in for Play services' availability check (a device service that can't be had here).
 * getInstance() is the shared instance; isGooglePlayServicesAvailable(Context) answers
 * ConnectionResult.SUCCESS, since the stand-ins in stubs/ serve the calls that the app makes.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
