package com.evdaro.ms.smf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.evdaro.ms.smf.PreferenceStore;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

/** Device-info transactions (what=0), behind the server's scope check. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = UsimShadow.class)
public class DeviceInfoTransactionsTest {
    @Rule
    public final Carrier carrier = new Carrier();

    private JSONObject ask(String token, int transaction, Object... more) {
        Object[] kv = new Object[4 + more.length];
        kv[0] = "smf_transaction_id";
        kv[1] = transaction;
        kv[2] = "smf_oauth_token";
        kv[3] = token;
        System.arraycopy(more, 0, kv, 4, more.length);
        return carrier.send(0, kv);
    }

    @Test
    public void answersEachTransactionForATokenWithTheScope() throws Exception {
        String token = carrier.token("devinfo", "spws", "access_device_info").toJsonString();
        assertEquals(Carrier.MDN, ask(token, 0).getString("mdn"));
        assertEquals(Carrier.MEID, ask(token, 2).getString("deviceId"));
        assertEquals(Carrier.ICCID, ask(token, 3).getString("iccid"));
        assertEquals(Carrier.IMSI, ask(token, 4).getString("imsi"));
        shadowOf(carrier.app.getSystemService(TelephonyManager.class)).setGroupIdLevel1("BA01");
        assertEquals("BA01", ask(token, 6).getString("gid1"));
        shadowOf(carrier.app.getSystemService(TelephonyManager.class)).setSimCarrierId(823);
        assertEquals("823", ask(token, 8).getString("carrierId"));
        assertTrue(ask(token, 1).has("msid"));
        // This SIM has no GID2 file to read.
        assertTrue(ask(token, 7).getBoolean("success"));

        // Transaction 5 answers exactly the identifiers of its bitmask: MDN, ICCID and IMEI here.
        JSONObject ids = ask(token, 5, "smf_telecom_identifiers", 0x1 | 0x10 | 0x40);
        assertEquals(Carrier.MDN, ids.getString("mdn"));
        assertEquals(Carrier.ICCID, ids.getString("iccid"));
        assertEquals(Carrier.IMEI, ids.getString("imei"));
        assertFalse(ids.has("imsi") || ids.has("meid"));
        assertEquals(Carrier.IMSI, ask(token, 5, "smf_telecom_identifiers", 0x20).getString("imsi"));
    }

    @Test
    public void refusesATokenWithoutTheScopeAndARequestWithoutToken() throws Exception {
        String token = carrier.token("pusher", "bearer", "access_push_services").toJsonString();
        assertEquals("5 https://api.carrier.example/auth/access_device_info,access_device_info",
                Carrier.error(ask(token, 0)));
        assertEquals("1 invalid_token", Carrier.error(carrier.send(0, "smf_transaction_id", 0)));
    }

    @Test
    public void refusesWhenTheScopeCheckAnswersWithoutResults() throws Exception {
        String token = carrier.token("devinfo", "spws", "access_device_info").toJsonString();
        HttpServer validator = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        validator.createContext("/", exchange -> {
            byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        validator.start();
        try {
            PreferenceStore.getInstance(carrier.app).putValue("smf", "server_url",
                    "http://127.0.0.1:" + validator.getAddress().getPort());
            assertEquals("2 validation_check_failed", Carrier.error(ask(token, 0)));
        } finally {
            validator.stop(0);
        }
    }

    @Test
    public void reachesTheCarrierServiceOnceItCanBeBound() throws Exception {
        // A trusted carrier package, whose CARRIER_SERVICE can't be bound at first.
        String action = "com.evdaro.ms.smf.services.action.CARRIER_SERVICE";
        ComponentName service = new ComponentName("com.evdaro.ms.smf.services", "com.evdaro.ms.smf.services.CarrierService");
        PackageInfo hub = new PackageInfo();
        hub.packageName = service.getPackageName();
        hub.signatures = new Signature[0];
        hub.applicationInfo = new ApplicationInfo();
        hub.applicationInfo.packageName = service.getPackageName();
        ShadowPackageManager pm = shadowOf(carrier.app.getPackageManager());
        pm.installPackage(hub);
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(carrier.app).declareActionUnbindable(action);
        assertNull(carrier.send(0, "smf_transaction_id", 0));

        // Now it binds, and answers with the carrier's reply.
        HandlerThread carrierThread = new HandlerThread("carrier");
        carrierThread.start();
        Messenger carrierService = new Messenger(new Handler(carrierThread.getLooper(), request -> {
            Message reply = Message.obtain();
            reply.setData(Carrier.bundle("smf_response_body", "{\"mdn\":\"" + Carrier.MDN + "\"}"));
            reply.getData().putBundle("smf_original_request", request.getData());
            try {
                request.replyTo.send(reply);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }));
        ((ShadowInstrumentation) Shadow.extract(ShadowInstrumentation.getInstrumentation())).getUnbindableActions().clear();
        shadowOf(carrier.app).setComponentNameAndServiceForBindService(service, carrierService.getBinder());
        shadowOf(carrier.app).setBindServiceCallsOnServiceConnectedDirectly(true);
        try {
            assertEquals(Carrier.MDN, carrier.send(0, "smf_transaction_id", 0).getString("mdn"));
        } finally {
            carrierThread.quit();
        }
    }
}
