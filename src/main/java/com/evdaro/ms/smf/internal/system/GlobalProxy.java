package com.evdaro.ms.smf.internal.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;

/**
 * The device's global HTTP proxy, read and set through the system's ConnectivityManager. Setting
 * it needs the carrier service's system privileges; without them setProxy returns false.
 */
public final class GlobalProxy {

    private GlobalProxy() {
    }

    public static ProxyInfo getCurrentProxy(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getGlobalProxy();
    }

    /** A proxy with an empty host clears the global proxy. */
    public static boolean setProxy(Context context, ProxyInfo proxy) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            cm.setGlobalProxy(proxy);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
