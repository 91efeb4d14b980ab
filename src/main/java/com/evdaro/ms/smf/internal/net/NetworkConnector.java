/*
 * Acquires a cellular network with the FOTA capability and opens HTTP connections over it, sending
 * provisioning-host requests through an HTTP proxy. One shared instance keeps the requested
 * network, a count of outstanding acquire calls and a count of acquisitions that got the network.
 * acquireNetwork registers the request and blocks on LOCK until the callback stores a network;
 * openConnection with bound set reads that network; releaseNetwork undoes one acquire and drops
 * the request when the count reaches zero. Public methods synchronize on the instance while the
 * callback synchronizes on LOCK, so the callback can run while a caller holds the instance
 * monitor. Each acquireNetwork that returns true needs a matching releaseNetwork.
 */
package com.evdaro.ms.smf.internal.net;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Process;

import com.evdaro.ms.smf.internal.system.GlobalProxy;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Requests a cellular network and opens HTTP connections over it. Connections to the
 * provisioning hosts are routed through an HTTP proxy.
 */
public class NetworkConnector {
    private static final String TAG = "SMF-" + NetworkConnector.class.getSimpleName();
    /**
     * Monitor the callback signals on; acquireNetwork waits on it while still holding the instance
     * monitor.
     */
    private static final Object LOCK = new Object();
    private static NetworkConnector instance = null;

    public final Context appContext;
    /**
     * Set by onAvailable and cleared by onLost and releaseNetwork; non-null means the requested
     * cellular network is up.
     */
    private Network network;
    private Network fallbackNetwork;
    private DefaultNetworkCallback networkCallback;
    /**
     * Whether networkCallback is registered; onLost leaves it so, as the request stays with the
     * platform until releaseNetwork.
     */
    private boolean callbackRegistered;
    /**
     * Number of acquireNetwork calls not yet balanced by releaseNetwork or undone by a failed
     * acquire; the request is unregistered only when it falls to zero.
     */
    private int requestDepth;
    /**
     * Number of acquire calls that got the cellular network after waiting; onLost clears the
     * process binding only when it is above zero.
     */
    private int activeCount;

    /**
     * Tracks the requested cellular network and wakes up callers waiting for it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public final void onAvailable(Network network) {
            // Storing and notifying under LOCK lets a caller waiting in acquireNetwork wake and
            // see the network at once.
            synchronized(LOCK) {
                NetworkConnector.this.network = network;
                LOCK.notifyAll();
            }
        }

        @Override
        public final void onLosing(Network network, int maxMsToLive) {
        }

        @Override
        public final void onLost(Network network) {
            synchronized(LOCK) {
                NetworkConnector.this.network = null;
                // Clears the process-wide default network only if some acquire succeeded, using
                // the call each API level offers.
                if (NetworkConnector.this.activeCount > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ConnectivityManager cm = (ConnectivityManager) NetworkConnector.this.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        cm.bindProcessToNetwork(null);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            ConnectivityManager.setProcessDefaultNetwork(null); // since API 21
                        } catch (IllegalStateException e) {
                            if (SignatureVerifier.isUidTrusted(appContext, Process.myUid()))
                                FirebaseCrash.report(e);
                        }
                    }
                }

                // The network is gone, so all request state is reset; the request itself stays
                // registered.
                fallbackNetwork = null;
                activeCount = 0;
                requestDepth = 0;
                LOCK.notifyAll();
            }
        }

        @Override
        public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        }

        @Override
        public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        }
    }

    /**
     * Built once on the application context, so every caller shares the same request and counters.
     */
    public static synchronized NetworkConnector getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkConnector(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return true if network is available; false otherwise.
     */
    public final synchronized boolean isNetworkReady() {
        // Needs both a live network and at least one successful cellular acquire since the last
        // onLost; the Wi-Fi path of acquireNetwork leaves activeCount at zero, so this reports
        // false there.
        return activeCount > 0 && hasBoundNetwork();
    }

    /**
     * @return true if the requested network is available; false otherwise.
     */
    public final synchronized boolean hasBoundNetwork() {
        return network != null;
    }

    /**
     * @param urlstr the URL to connect to.
     * @param bound if the requested network should be used to connect.
     * @return a connection for the URL; provisioning hosts are reached through an HTTP proxy.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final synchronized HttpURLConnection openConnection(String urlstr, boolean bound) {
        HttpURLConnection urlc = null;
        // Read once: onLost clears the field under LOCK, not under this instance's monitor.
        Network network = this.network;
        try {
            // From API 22 on, the legacy provisioning host is replaced by the current one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && urlstr.contains("dsa.legacy-provisioning.example"))
                urlstr = urlstr.replace("dsa.legacy-provisioning.example", "dsa.provisioning.example");

            Proxy p = null;
            if (urlstr.contains("dsa.provisioning.example") || urlstr.contains("dsa.legacy-provisioning.example")) {
                if (urlstr.contains("dsa.provisioning.example")) {
                    if (bound && network != null) {
                        InetAddress dsa = network.getByName("oma.provisioning.example");
                        if (dsa != null) {
                            p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(dsa.getHostAddress(), 80));
                        }
                    } else {
                        p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("oma.provisioning.example", 80));
                    }
                } else {
                    if (bound && network != null) {
                        InetAddress dsa = network.getByName("dsa.legacy-provisioning.example");
                        if (dsa != null) {
                            p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(dsa.getHostAddress(), 80));
                        }
                    } else {
                        p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("dsa.legacy-provisioning.example", 80));
                    }
                }
            }

            URL url = new URL(urlstr);
            // Network.openConnection with a proxy needs API 22, so below that the proxied
            // connection is opened through URL and uses the process default network, not this
            // Network.
            if (bound && network != null) {
                if (p != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                        urlc = (HttpURLConnection) network.openConnection(url, p);
                    else
                        urlc = (HttpURLConnection) url.openConnection(p);
                } else {
                    // When GlobalProxy reports a proxy, NO_PROXY keeps this connection direct.
                    if (GlobalProxy.getCurrentProxy(appContext) != null) {
                        urlc = (HttpURLConnection) network.openConnection(url, Proxy.NO_PROXY);
                    } else
                        urlc = (HttpURLConnection) network.openConnection(url);
                }
            } else {
                // Unbound, or bound with no network: fallbackNetwork is used if set, otherwise the
                // process default network.
                if (fallbackNetwork != null) {
                    if (p == null)
                        urlc = (HttpURLConnection) fallbackNetwork.openConnection(url);
                    else
                        urlc = (HttpURLConnection) fallbackNetwork.openConnection(url, p);
                } else {
                    if (p != null)
                        urlc = (HttpURLConnection) url.openConnection(p);
                    else
                        urlc = (HttpURLConnection) url.openConnection();
                }
            }

            // On API 16 to 19, HTTPS connections get a factory that enables TLS 1.1 and 1.2; if it
            // cannot be built the connection keeps its default factory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && urlc instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) urlc;
                try {
                    https.setSSLSocketFactory(new TlsSocketFactory());
                } catch (KeyManagementException e) {
                    if (SignatureVerifier.isUidTrusted(appContext, Process.myUid()))
                        FirebaseCrash.report(e);
                } catch (NoSuchAlgorithmException e) {
                    if (SignatureVerifier.isUidTrusted(appContext, Process.myUid()))
                        FirebaseCrash.report(e);
                }
            }
        } catch (IOException e) {
            // An IOException from resolving or opening leaves unchecked through rethrow, so
            // callers get it without a throws clause.
            throw rethrow(e);
        }
        return urlc;
    }

    /**
     * Requests a cellular network and waits up to 62 seconds for it, unless a connected
     * Wi-Fi network already reaches the internet.
     * @return true on success; false on failure.
     */
    @SuppressLint("InlinedApi")
    public final synchronized boolean acquireNetwork() {
        ConnectivityManager cm = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Counted before any check, so a call that returns early through the bound network or
            // Wi-Fi still needs a releaseNetwork.
            requestDepth++;
            if (hasBoundNetwork())
                return true;

            boolean res = false;
            try {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // A connected Wi-Fi network that reaches google.com counts as success without
                // requesting cellular or raising activeCount.
                if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI
                        && ni.isConnected() && canReachGoogle()) {
                    res = true;
                    return res;
                }

                // A request still registered, as after onLost, is waited on again, not made twice.
                if (!callbackRegistered)
                    cm.requestNetwork(new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_FOTA)
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build(), networkCallback);
                callbackRegistered = true;

                synchronized(LOCK) {
                    // Waits at most 62 000 ms; a wake-up from onAvailable, from onLost or from the
                    // timeout all end at the network check below. Other synchronized methods stay
                    // blocked until this returns.
                    LOCK.wait(62 * 1000);
                    res = network != null;
                }

                if (res) {
                    activeCount++;
                    return true;
                }

                // After a timeout, any connected, non-roaming active network that reaches
                // google.com still counts as success, though activeCount is not raised.
                ni = cm.getActiveNetworkInfo();
                if (ni != null && ni.isConnected() && !ni.isRoaming())
                    res = canReachGoogle();
            } catch (Exception e) {
                if (SignatureVerifier.isUidTrusted(appContext, Process.myUid()))
                    FirebaseCrash.report(e);
            } finally {
                // A failed attempt undoes its own increment and, if no other acquire is
                // outstanding, releases the request.
                if (!res) {
                    requestDepth--;
                    if (requestDepth == 0) {
                        releaseNetwork();
                    }
                }
            }
            return res;
        } else {
            // Below API 21 nothing is requested; success is just a connected, non-roaming active
            // network that reaches google.com.
            NetworkInfo active = cm.getActiveNetworkInfo();
            return active != null && active.isConnected()
                    && !active.isRoaming()
                    && canReachGoogle();
        }
    }

    /**
     * Releases the network request once the last caller is done with it.
     */
    public final synchronized boolean releaseNetwork() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        // With two acquires outstanding the first release drops the count to 1 and returns true;
        // the second reaches 0, clears the network and unregisters the callback.
        if (requestDepth > 0) requestDepth--;
        if (requestDepth > 0) {
            return true;
        }

        network = null;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The Wi-Fi path of acquireNetwork registers nothing, so nothing is unregistered.
            if (callbackRegistered) {
                callbackRegistered = false;
                cm.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            if (SignatureVerifier.isUidTrusted(appContext, Process.myUid()))
                FirebaseCrash.report(e);
            return false;
        }
        return true;
    }

    /**
     * Probes the keep-alive page on the default network without following redirects; codes up to
     * 300 count as reachable, so 301 and 302 do not, and failures are reported when this app is
     * the trusted package.
     */
    public final boolean isKeepAliveReachable() {
        HttpURLConnection urlc;
        int responseCode;
        try {
            URL url = new URL("https://device-services.example/keepalive.html");
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setInstanceFollowRedirects(false);
            urlc.setConnectTimeout(3 * 1000);
            responseCode = urlc.getResponseCode();
            urlc.disconnect();
        } catch (Exception e) {
            if (SignatureVerifier.isUidTrusted(appContext, Process.myUid()))
                FirebaseCrash.report(e);
            return false;
        }
        return responseCode <= 300;
    }

    /**
     * The same check against google.com, returning false on any error; acquireNetwork uses it to
     * confirm internet access.
     */
    private static boolean canReachGoogle() {
        HttpURLConnection urlc;
        try {
            URL url = new URL("https://www.google.com");
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setInstanceFollowRedirects(false);
            urlc.setConnectTimeout(3 * 1000);
            int responseCode = urlc.getResponseCode();
            urlc.disconnect();
            return responseCode <= 300;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Casting to the inferred T lets a checked exception be thrown without a throws clause;
        // the RuntimeException return type only lets callers write throw rethrow(e), and nothing
        // is ever returned.
        throw (T) thrown;
    }

    private NetworkConnector(Context context) {
        this.network = null;
        this.fallbackNetwork = null;
        this.networkCallback = null;
        this.requestDepth = 0;
        this.activeCount = 0;
        this.appContext = context.getApplicationContext();
        // The callback exists only on API 21 and later; every use of networkCallback sits behind
        // the same level check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.networkCallback = new DefaultNetworkCallback();
    }
}
