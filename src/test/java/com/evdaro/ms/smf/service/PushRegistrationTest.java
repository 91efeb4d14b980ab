package com.evdaro.ms.smf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Message;

import com.evdaro.ms.smf.CarrierServiceConnector;
import com.evdaro.ms.smf.PreferenceStore;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;
import com.evdaro.ms.smf.internal.push.FcmInstanceIdService;
import com.evdaro.ms.smf.internal.push.FcmRegisterJobIntentService;
import com.evdaro.ms.smf.internal.push.PushEventStore;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

/** Push registration (transaction 100), FcmRegisterJobIntentService and the token refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = UsimShadow.class)
public class PushRegistrationTest {
    private static final String REGISTER = "com.evdaro.ms.smf.action.GCM_REGISTER";
    private static final String HUB = "com.evdaro.ms.smf.services";
    @Rule
    public final Carrier carrier = new Carrier();

    @SuppressWarnings("unchecked")
    private String registeredToken() {
        Map<String, Object> reg = carrier.server.registrations.values().iterator().next();
        return (String) ((Map<String, Object>) reg.get("gcmRegistrant")).get("registrationId");
    }

    @Test
    public void registersWithASignedRequestAndAgainWhenTheTokenChanges() throws Exception {
        Carrier.runWork(FcmRegisterJobIntentService.class, new Intent(REGISTER));
        assertEquals(1, carrier.server.registrations.size());
        String first = FirebaseInstanceId.getInstance().getToken();
        assertEquals(first, registeredToken());
        String context = carrier.server.registrations.keySet().iterator().next();
        assertEquals(context, PreferenceStore.getInstance(carrier.app).getValue("push", "quv_context_id"));

        // Firebase hands out a new token: the refresh queues a registration that sends it.
        Field token = FirebaseInstanceId.class.getDeclaredField("token");
        token.setAccessible(true);
        token.set(FirebaseInstanceId.getInstance(), null);
        Robolectric.setupService(FcmInstanceIdService.class).onTokenRefresh();
        assertNotNull(carrier.app.getSystemService(JobScheduler.class).getPendingJob(2004));
        Carrier.runWork(FcmRegisterJobIntentService.class, new Intent(REGISTER));
        assertNotEquals(first, registeredToken());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registeredToken());
        assertEquals(1, carrier.server.registrations.size());
    }

    @Test
    @Config(shadows = SerialShadow.class)
    public void registersWhereTheAppMayNotReadTheSerial() throws Exception {
        shadowOf(carrier.app).denyPermissions(Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
        Carrier.runWork(FcmRegisterJobIntentService.class, new Intent(REGISTER));
        assertEquals(1, carrier.server.registrations.size());
    }

    /** Build.getSerial as Android 10 and later answer it: only to an app with privileged phone-state access. */
    @Implements(Build.class)
    public static class SerialShadow extends ShadowBuild {
        @Implementation
        protected static String getSerial() {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.READ_PRIVILEGED_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("getSerial: the app may not read device identifiers");
            }
            return Build.UNKNOWN;
        }
    }

    @Test
    public void transaction100RegistersTheHandlerWhenThisCodeIsTheCarrierPackage() throws Exception {
        // This app is not a carrier package: it leaves push registrations to one.
        assertEquals("1 invalid_request_processor", Carrier.error(carrier.send(0, "smf_transaction_id", 100)));

        String token = carrier.token("listener", "bearer", "access_push_services").toJsonString();
        // The same code installed as the carrier package, with its messaging service, and a listener app.
        PackageManager pm = carrier.app.getPackageManager();
        PackageInfo hub = new PackageInfo();
        hub.packageName = HUB;
        hub.signatures = new Signature[0];
        hub.applicationInfo = new ApplicationInfo();
        hub.applicationInfo.packageName = HUB;
        shadowOf(pm).installPackage(hub);
        shadowOf(pm).addServiceIfNotPresent(new ComponentName(HUB, "com.google.firebase.messaging.FirebaseMessagingService"));
        ComponentName listener = new ComponentName("com.example.listener", "com.example.listener.Events");
        shadowOf(pm).addReceiverIfNotPresent(listener);
        shadowOf(pm).addIntentFilterForReceiver(listener, new IntentFilter("com.evdaro.ms.smf.action.RECEIVE"));
        Carrier.resetSingletons();
        Context asHub = new ContextWrapper(carrier.app) {
            @Override public String getPackageName() {
                return HUB;
            }

            @Override public Context getApplicationContext() {
                return this;
            }
        };
        assertTrue(SignatureVerifier.isMessagingReady(asHub, true));
        Message m = Message.obtain();
        m.what = 0;
        ArrayList<String> events = new ArrayList<>(Arrays.asList("lock", "unlock"));
        m.setData(Carrier.bundle("smf_transaction_id", 100, "smf_oauth_token", token,
                "smf_event_handler", listener, "smf_event_names", events));
        assertTrue(CarrierServiceConnector.getInstance(asHub).sendRequest(m).getBoolean("success"));
        assertEquals(1, PushEventStore.getInstance(asHub).registerComponents(events, listener));
        assertNotNull(carrier.app.getSystemService(JobScheduler.class).getPendingJob(2004));

        Message missing = Message.obtain();
        missing.setData(Carrier.bundle("smf_transaction_id", 100, "smf_oauth_token", token, "smf_event_handler", listener));
        assertEquals("3 smf_event_names", Carrier.error(CarrierServiceConnector.getInstance(asHub).sendRequest(missing)));
    }
}
