package com.evdaro.ms.smf.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.JobIntentService;
import android.telephony.TelephonyManager;

import com.evdaro.ms.smf.CarrierServiceConnector;
import com.evdaro.ms.smf.OAuthTokenClient;
import com.evdaro.ms.smf.PreferenceStore;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * A test's carrier: the stand-in server with this device's line and SIM, the app's settings
 * pointed at it, and the SIM's identifiers in TelephonyManager.
 */
public final class Carrier extends ExternalResource {
    public static final String MDN = "9135550101";
    public static final String MEID = "A1000012345678";
    static final String IMEI = "990000862471854";
    static final String ICCID = "89011200001234567890";
    static final String IMSI = "310120123456789";
    static final String BAN = "400100200";

    public Application app;
    public StubServer server;

    @Override
    protected void before() throws IOException {
        app = RuntimeEnvironment.getApplication();
        resetSingletons();
        server = new StubServer(0);
        server.addSim(IMSI, UsimShadow.K, UsimShadow.OP)
                .addLine("mdn", MDN, "meid", MEID, "imei", IMEI, "iccid", ICCID, "imsi", IMSI, "ban", BAN,
                        "nai", MDN + "@nai.carrier.example", "brand", "CARRIER", "plan", "UNL1", "planName", "Unlimited");
        PreferenceStore store = PreferenceStore.getInstance(app);
        store.putValue("smf", "server_url", server.url());
        store.putValue("smf", "quv_path", StubServer.QUV);
        store.putValue("smf", "push_server_url", server.url());
        store.putValue("deg", "deg_au_hostname", server.url() + "/DeviceInterface");
        store.putValue("deg", "deg_sc_hostname", server.url() + "/DEGDROIDInterface");

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PRIVILEGED_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        tm.setLine1Number(MDN);
        tm.setMeid(MEID);
        tm.setImei(IMEI);
        tm.setSimSerialNumber(ICCID);
        tm.setSubscriberId(IMSI);
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
        tm.setSimOperator(IMSI.substring(0, 6));
        tm.setNetworkOperator(IMSI.substring(0, 6));
        // On Wi-Fi, as a device reaching the carrier over the internet.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** An OAuth client of the carrier, and a client-credentials token for it through the app. */
    public AccessToken token(String clientId, String type, String... scopes) throws Exception {
        server.addClient(clientId, clientId + "-secret", type, "hmac-sha-256", scopes);
        return new OAuthTokenClient(app).setClientId(clientId).setClientSecret(clientId + "-secret")
                .requestClientCredentialsToken();
    }

    /** A request as a client sends it: a Message through CarrierServiceConnector to the router. */
    JSONObject send(int what, Object... keyValues) {
        Message m = Message.obtain();
        m.what = what;
        m.setData(bundle(keyValues));
        return CarrierServiceConnector.getInstance(app).sendRequest(m);
    }

    static Bundle bundle(Object... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof Integer) b.putInt(k, (Integer) v);
            else if (v instanceof Boolean) b.putBoolean(k, (Boolean) v);
            else if (v instanceof Parcelable) b.putParcelable(k, (Parcelable) v);
            else if (v instanceof ArrayList) b.putStringArrayList(k, (ArrayList<String>) v);
            else b.putString(k, (String) v);
        }
        return b;
    }

    /** "code message" of the first error in the code's error JSON. */
    static String error(JSONObject response) throws JSONException {
        JSONObject e = response.getJSONArray("errors").getJSONObject(0);
        return e.getInt("code") + " " + e.optString("message");
    }

    /** Runs enqueued JobIntentService work as the job scheduler would hand it to the service. */
    static void runWork(Class<? extends JobIntentService> service, Intent work) throws Exception {
        JobIntentService s = Robolectric.setupService(service);
        Method m = service.getDeclaredMethod("onHandleWork", Intent.class);
        m.setAccessible(true);
        m.invoke(s, work);
    }

    @Override
    protected void after() {
        try {
            server.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        resetSingletons();
    }

    /**
     * The app's singletons keep the context and threads of the test that made them, and
     * Robolectric keeps static fields between tests; each test starts without them.
     */
    public static void resetSingletons() {
        try {
            ClassLoader loader = Carrier.class.getClassLoader();
            Path root = Paths.get(loader.getResource("com/evdaro/ms/smf/PreferenceStore.class").toURI())
                    .getParent().getParent().getParent().getParent().getParent();
            for (String pkg : new String[] {"com/evdaro", "com/google/firebase"}) {
                try (Stream<Path> files = Files.walk(root.resolve(pkg))) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        String name = root.relativize(f).toString();
                        if (!name.endsWith(".class")) continue;
                        Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'), false, loader);
                        for (Field field : c.getDeclaredFields()) {
                            int mod = field.getModifiers();
                            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == c) {
                                field.setAccessible(true);
                                field.set(null, null);
                            }
                        }
                    }
                }
            }
            // JobIntentService keeps each service's enqueuer, with the job scheduler of its context.
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
