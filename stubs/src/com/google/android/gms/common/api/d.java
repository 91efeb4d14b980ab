/*
 * Stand-in for Play services' API client (a device service that can't be had here). It keeps
 * only the members that the app calls: a builder (a), a blocking connect (c), disconnect (d),
 * and the connected (e) and connecting (f) states. It connects to nothing but the context that
 * the location stand-in reads Android's LocationManager from.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class d {
    private final Context context;
    private boolean connected;

    private d(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Blocks until connected; the result's b() tells whether it succeeded. */
    public Result c() {
        connected = context != null;
        return new Result(connected);
    }

    public void d() {
        connected = false;
    }

    public boolean e() {
        return connected;
    }

    public boolean f() {
        return false;
    }

    public static class a {
        private final Context context;

        public a(Context context) {
            this.context = context;
        }

        /** Adds an API; the stand-in serves only location, which needs nothing set up. */
        public a a(Object api) {
            return this;
        }

        public d b() {
            return new d(context);
        }
    }

    public static class Result {
        private final boolean success;

        Result(boolean success) {
            this.success = success;
        }

        public boolean b() {
            return success;
        }
    }
}
