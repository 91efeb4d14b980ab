/*
 * Stand-in for Play services' API client (a device service that can't be had here). It keeps
 * only the members that the app calls: a builder, a blocking connect, disconnect, and the
 * connected and connecting states. It connects to nothing but the context that the location
 * stand-in reads Android's LocationManager from.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private final Context context;
    private boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Blocks until connected; the result's isSuccess() tells whether it succeeded. */
    public ConnectionResult blockingConnect() {
        connected = context != null;
        return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.INTERNAL_ERROR);
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return false;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** Adds an API; the stand-in serves only location, which needs nothing set up. */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
