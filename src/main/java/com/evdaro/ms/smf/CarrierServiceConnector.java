/*
 * Sends request messages to a carrier service in another package over a bound Messenger, or hands
 * them to SmfMessageRouter in-process when SignatureVerifier names no package or this app's own,
 * and blocks the caller until a reply or a timeout. sendRequest binds first, waits for the
 * connection, tags the message with a random id kept in pendingRequests, then waits on that
 * request's lock. WorkerHandler, on its own thread, matches each reply to its id and wakes the
 * waiter. The connection object is the monitor for bindingPending and connection notices, and each
 * call unbinds before returning, so the next call binds again.
 */
package com.evdaro.ms.smf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.evdaro.ms.smf.configuration.ConfigurationJobIntentService;
import com.evdaro.ms.smf.configuration.ConfigurationService;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CarrierServiceConnector {
    private static final String logTag = "SMF-" + CarrierServiceConnector.class.getSimpleName();
    public final Context context;
    /**
     * Created once by the synchronized getInstance, so the first caller's context fixes the
     * application context for the life of the process.
     */
    private static CarrierServiceConnector instance = null;
    private final CarrierConnection connection = new CarrierConnection();
    /**
     * Maps each in-flight request's smf_unique_id to the object its caller waits on. The caller
     * thread adds entries and the worker thread removes them, hence a concurrent map.
     */
    private final ConcurrentHashMap<String, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    private final MainThreadHandler mainHandler;
    private final WorkerHandler workerHandler;
    /**
     * Set as replyTo on every outgoing message, so the service's replies are handled on
     * workerHandler's thread.
     */
    private final Messenger replyMessenger;
    private Messenger serviceMessenger;
    /**
     * True from the start of a bind attempt until the service connects or disconnects, the bind
     * fails, or an unbind clears it. It is changed under the connection monitor.
     */
    private volatile boolean bindingPending;

    public static synchronized CarrierServiceConnector getInstance(final Context appContext) {
        if (instance == null) {
            instance = new CarrierServiceConnector(appContext.getApplicationContext());
        }

        return instance;
    }

    private CarrierServiceConnector(Context initContext) {
        this.context = initContext.getApplicationContext();
        this.mainHandler = new MainThreadHandler(this);

        final HandlerThread workerThread = new HandlerThread(logTag);
        workerThread.start();
        this.workerHandler = new WorkerHandler(workerThread.getLooper(), this);
        this.replyMessenger = new Messenger(this.workerHandler);
    }

    /**
     * With forceCheck false, a bind still in progress counts as available. With forceCheck true,
     * it waits up to 1750 ms for onServiceConnected. It falls back to true when there is no
     * external carrier package, which means the router path.
     */
    private boolean isServiceAvailable(final boolean forceCheck) {
        if (serviceMessenger != null) {
            return true;
        }

        if (!forceCheck) {
            synchronized (connection) {
                if (bindingPending) {
                    return true;
                }
            }
        }

        synchronized (connection) {
            if (bindingPending) {
                try {
                    // wait releases the monitor, so onServiceConnected can enter and call
                    // notifyAll. After a timeout, execution falls through to the package check.
                    connection.wait(1750);
                } catch (final InterruptedException ignored) { }

                if (serviceMessenger != null) {
                    return true;
                }
            }
        }

        // For example, if SignatureVerifier returns this app's own package name, the result is
        // true without any Messenger, and sendRequest then posts through SmfMessageRouter.
        final String carrierPackage = SignatureVerifier.getTrustedPackageName(context);
        return TextUtils.isEmpty(carrierPackage) || TextUtils.equals(carrierPackage, context.getPackageName());
    }

    final Message obtainMessage(int messageType) {
        return workerHandler.obtainMessage(messageType);
    }

    /**
     * Blocks the calling thread and returns null on any failure. Every return path calls
     * unbindCarrierService.
     */
    public final JSONObject sendRequest(final Message requestMessage) {
        bindCarrierService();
        if (!isServiceAvailable(true)) {
            synchronized (mainHandler) {
                // If the first bind did not connect in time, binding is retried on the main
                // looper. Worst case: 1750 ms in isServiceAvailable, 1750 ms here and 1750 ms
                // again, so 5.25 s before giving up.
                mainHandler.sendEmptyMessage(1);
                try {
                    // The monitor is held from sendEmptyMessage until wait releases it, and
                    // handleMessage takes the same monitor before notifyAll, so the notify cannot
                    // happen before this wait begins.
                    mainHandler.wait(1750);
                } catch (final InterruptedException ignored) { }
            }

            if (!isServiceAvailable(true)) {
                unbindCarrierService();
                return null;
            }
        }

        final String uniqueId = UUID.randomUUID().toString();
        PendingRequest request = new PendingRequest();
        // Registered before sending, so a reply that arrives quickly still finds its entry.
        pendingRequests.put(uniqueId, request);

        final Bundle messageBundle = requestMessage.getData();
        messageBundle.putString("smf_unique_id", uniqueId);
        messageBundle.putInt("smf_sdk_api_level", 11);
        requestMessage.setData(messageBundle);

        try {
            requestMessage.replyTo = replyMessenger;

            // serviceMessenger can be null here when isServiceAvailable returned true through the
            // own-package fallback.
            if (this.serviceMessenger != null) {
                serviceMessenger.send(requestMessage);
            } else {
                final SmfMessageRouter router = SmfMessageRouter.getInstance(this.context);
                if (router == null) {
                    pendingRequests.remove(uniqueId);
                    unbindCarrierService();
                    return null;
                }

                // smf_uid is added only on the in-process router path.
                messageBundle.putInt("smf_uid", android.os.Process.myUid());
                requestMessage.setData(messageBundle);
                router.post(requestMessage);
            }

            // This blocks for up to 70 s, unless the reply came first. The reply arrives on the
            // worker thread, so this must not run on that thread. A null response means a timeout
            // or a reply without a body.
            synchronized (request.lock) {
                // The worker sets response under this same lock, so checking it first means a
                // reply that landed before the wait is not missed.
                if (request.response == null) request.lock.wait(70000);
            }

            if (request.response == null) {
                // Removing the entry makes a late reply find nothing in WorkerHandler, so it is
                // dropped.
                pendingRequests.remove(uniqueId);
                unbindCarrierService();
                return null;
            }

            unbindCarrierService();
            return new JSONObject(request.response);
        } catch (Exception e) {
            // Reached on a RemoteException from send or a JSONException from a malformed response
            // body.
            pendingRequests.remove(uniqueId);
            unbindCarrierService();
            return null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unbindCarrierService();
    }

    /**
     * Returns true only when bindService accepts the bind. It returns false when already
     * connected, when there is no external package, when a bind is already in progress, when no
     * matching service is found, or when the bind is refused.
     */
    private boolean bindCarrierService() {
        if (serviceMessenger != null) {
            return false;
        }

        try {
            // Configuration work is queued on every call that gets past the connected check, even
            // when the package check below then returns. If the job service class is missing,
            // ConfigurationService is started directly.
            ConfigurationJobIntentService.enqueueWork(context, new Intent());
        } catch (final NoClassDefFoundError noClassDefFoundError) {
            // ConfigurationJobIntentService Class not found Error caught
            // Start service directly instead
            context.startService(new Intent(context, ConfigurationService.class));
        }

        final Intent bindIntent = new Intent();
        final String trustedPackageName = SignatureVerifier.getTrustedPackageName(context);
        if (TextUtils.isEmpty(trustedPackageName) || TextUtils.equals(trustedPackageName, context.getPackageName())) {
            return false;
        }

        // The flag is set before the service lookup so concurrent callers start only one bind; it
        // is cleared again if no matching service is found or the bind fails.
        synchronized (connection) {
            if (bindingPending) {
                return false;
            }

            bindingPending = true;
        }

        // Services are looked up by action, and the component is pinned to the first match whose
        // package equals the name from SignatureVerifier.
        bindIntent.setAction("com.evdaro.ms.smf.services.action.CARRIER_SERVICE");

        boolean foundPackage;
        final List<ResolveInfo> serviceList = context.getPackageManager()
                .queryIntentServices(bindIntent, 0);

        foundPackage = false;
        if (serviceList != null) {
            for (ResolveInfo resolveInfo : serviceList) {
                if (resolveInfo != null && resolveInfo.serviceInfo != null && TextUtils.equals(trustedPackageName, resolveInfo.serviceInfo.packageName)) {
                    foundPackage = true;
                    bindIntent.setComponent(new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name));
                    break;
                }
            }
        }

        if (!foundPackage) {
            synchronized (connection) {
                bindingPending = false;
            }

            return false;
        }

        // From Android O the service is started as a foreground service. Below O, an
        // IllegalStateException from startService is ignored and the bind is still attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(bindIntent);
        } else {
            try {
                context.startService(bindIntent);
            } catch (IllegalStateException ignored) {}
        }
        // On success, bindingPending stays true until CarrierConnection clears it.
        final boolean bound = this.context.bindService(bindIntent, this.connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        if (!bound) {
            synchronized (connection) {
                bindingPending = false;
            }
        }

        return bound;
    }

    /**
     * Does nothing when no Messenger is connected, so a bind still pending is neither unbound nor
     * has its flag cleared here.
     */
    private void unbindCarrierService() {
        if (serviceMessenger == null) {
            return;
        }

        synchronized (connection) {
            bindingPending = false;
        }

        try {
            context.unbindService(connection);
        } catch (Exception ignored) { } finally {
            // The finally block clears the Messenger even if unbindService throws, so the next
            // sendRequest binds again.
            serviceMessenger = null;
        }
    }

    /**
     * Runs bindCarrierService on the main looper for message 1, then wakes the sendRequest thread
     * waiting on this handler. The weak reference lets the handler run without holding the
     * connector.
     */
    private static final class MainThreadHandler extends Handler {
        private final WeakReference<CarrierServiceConnector> owner;

        MainThreadHandler(CarrierServiceConnector connector) {
            super(Looper.getMainLooper());
            owner = new WeakReference<>(connector);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);

            if (message.what == 1) {
                final CarrierServiceConnector connector = owner.get();
                if (connector != null) {
                    connector.bindCarrierService();
                }

                synchronized (this) {
                    notifyAll();
                }
            }
        }
    }

    /**
     * Its callbacks set or clear the Messenger and wake any thread waiting in isServiceAvailable.
     */
    private final class CarrierConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceMessenger = new Messenger(iBinder);
            synchronized (connection) {
                bindingPending = false;
                connection.notifyAll();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceMessenger = null;
            synchronized (connection) {
                bindingPending = false;
                connection.notifyAll();
            }
        }
    }

    /**
     * response stays null until the worker stores a reply body.
     */
    private static final class PendingRequest {
        final Object lock;
        public String response;
        private PendingRequest() {
            lock = new Object();
        }
    }

    /**
     * A reply is dropped silently if it has no data, no smf_original_request bundle, no id, or an
     * id that is no longer pending.
     */
    private static final class WorkerHandler extends Handler {
        private final WeakReference<CarrierServiceConnector> owner;
        WorkerHandler(Looper looper, CarrierServiceConnector connector) {
            super(looper);
            owner = new WeakReference<>(connector);
        }

        @Override
        public final void handleMessage(Message message) {
            // Get JSON response from message object
            final CarrierServiceConnector connector = owner.get();
            if (connector == null) {
                return;
            }

            final Bundle receivedData = message.getData();
            if (receivedData == null) {
                return;
            }

            final Bundle origRequest = receivedData.getBundle("smf_original_request");
            if (origRequest == null) {
                return;
            }

            final String uniqueId = origRequest.getString("smf_unique_id");
            if (TextUtils.isEmpty(uniqueId)) {
                return;
            }

            // remove makes each match single-use, so a second reply with the same id finds
            // nothing.
            final PendingRequest originatingRequest = connector.pendingRequests.remove(uniqueId);
            if (originatingRequest == null) {
                return;
            }

            synchronized (originatingRequest.lock) {
                originatingRequest.response = receivedData.getString("smf_response_body");
                originatingRequest.lock.notifyAll();
            }
        }
    }
}
