/*
 * Stand-in for Play services' availability check (a device service that can't be had here).
 * a() is the shared instance; a(Context) answers 0, available, since the stand-ins in stubs/
 * serve the calls that the app makes.
 */
package com.google.android.gms.common;

import android.content.Context;

public class g {
    private static final g INSTANCE = new g();

    public static g a() {
        return INSTANCE;
    }

    public int a(Context context) {
        return 0;
    }
}
