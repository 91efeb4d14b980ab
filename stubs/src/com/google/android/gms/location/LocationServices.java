/*
 * Stand-in for Play services' location services (a device service that can't be had here).
 * API names the API for the client builder; FusedLocationApi.getLastLocation(client) gives the
 * last known location, which it hands on to Android's LocationManager: the newest fix of any of
 * its providers.
 */
package com.google.android.gms.location;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
