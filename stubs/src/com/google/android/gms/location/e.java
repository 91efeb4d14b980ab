/*
 * Stand-in for Play services' location services (a device service that can't be had here).
 * e.a names the API for the client builder; e.b.a(client) gives the last known location, which
 * it hands on to Android's LocationManager: the newest fix of any of its providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.d;

public class e {
    public static final Object a = new Object();
    public static final Fused b = new Fused();

    public static class Fused {
        @SuppressWarnings("MissingPermission")
        public Location a(d client) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager == null || !client.e()) {
                return null;
            }
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }
    }
}
