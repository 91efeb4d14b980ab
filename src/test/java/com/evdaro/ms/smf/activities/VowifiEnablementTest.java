package com.evdaro.ms.smf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.evdaro.ms.smf.PreferenceStore;
import com.evdaro.ms.smf.SprintSmfResources.IdResources;
import com.evdaro.ms.smf.SprintSmfResources.StringResources;
import com.evdaro.ms.smf.internal.deg.CharacteristicStore;
import com.evdaro.ms.smf.service.Carrier;
import com.evdaro.ms.smf.service.UsimShadow;
import com.evdaro.stub.StubServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsimShadow.class)
public class VowifiEnablementTest {
  private static final String IMSI = "310120123456789";
  private StubServer server;
  private PreferenceStore store;

  @Before
  public void setUp() throws Exception {
    Carrier.resetSingletons();
    server = new StubServer(0).addClient("caller", "secret", "bearer", "hmac-sha-256", "access_deg_info")
        .addLine("mdn", "9135550100", "imsi", IMSI, "meid", "A0000012345678");
    Context context = RuntimeEnvironment.getApplication();
    store = PreferenceStore.getInstance(context);
    store.putValue("smf", "server_url", server.url());
    store.putValue("smf", "quv_path", StubServer.QUV);
    store.putValue("deg", "deg_au_hostname", server.url() + "/DeviceInterface");
    store.putValue("deg", "deg_sc_hostname", server.url() + "/DEGDROIDInterface");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
    TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
    shadowOf(telephony).setSubscriberId(IMSI);
    shadowOf(telephony).setLine1Number("9135550100");
    shadowOf(telephony).setMeid("A0000012345678");
    shadowOf(telephony).setSimOperator(IMSI.substring(0, 6));
    shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
    shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
  }

  @After
  public void tearDown() throws Exception {
    server.close();
  }

  /** Starts the screen as a caller does that holds a token of this server. */
  private VowifiEnablement start(boolean quickStartSeen) throws Exception {
    store.setCplusHasDisplayed(quickStartSeen);
    String token = http(server.url() + StubServer.QUV + "/oauth2/token",
        "grant_type=client_credentials&client_id=caller&client_secret=secret");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), VowifiEnablement.class)
        .putExtra("smf_oauth_token", token);
    return Robolectric.buildActivity(VowifiEnablement.class, intent).setup().get();
  }

  private static String http(String url, String form) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void loadsTheAddressPageAndReturnsTheStatusTheDegAnswers() throws Exception {
    server.addSim(IMSI, UsimShadow.K, UsimShadow.OP);
    VowifiEnablement activity = start(false);
    // The quick start shows while the address page is asked for; skipping it opens the page.
    waitFor(() -> activity.addressUrl != null);
    activity.findViewById(IdResources.sprint_smf_qs_content_skip).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    WebView page = activity.findViewById(IdResources.sprint_smf_vowifi_webview);
    String url = shadowOf(page).getLastLoadedUrl();
    assertTrue(url, url.startsWith(server.url() + "/deg/address?token="));

    // The user saves an address and accepts the terms; the page then tells the screen.
    http(url, "street=1+Main+St&city=Overland+Park&state=KS&zip=66251&tc=accept");
    Object bridge = shadowOf(page).getJavascriptInterface("WiFiCallingWebViewController");
    Method changed = bridge.getClass().getMethod("phoneServicesAccountStatusChanged");
    changed.setAccessible(true);
    changed.invoke(bridge);
    waitFor(activity::isFinishing);

    assertEquals(VowifiEnablement.RESULT_SUCCESS, shadowOf(activity).getResultCode());
    assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("smf_vowifi_status", -9));
  }

  @Test
  public void endsWithAServiceErrorWhenTheDegNamesNoAddressPage() throws Exception {
    // The line is not entitled to VoWiFi, so the gateway's answer names no address page.
    String imsi = "310120000000001";
    server.addSim(imsi, UsimShadow.K, UsimShadow.OP).addLine("mdn", "0000000000", "imsi", imsi);
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
    VowifiEnablement activity = start(true);
    waitFor(activity::isFinishing);
    assertEquals(VowifiEnablement.RESULT_SERVICE_ERROR, shadowOf(activity).getResultCode());
    assertEquals(activity.getString(StringResources.sprint_smf_activity_error_loading),
        ShadowToast.getTextOfLatestToast());

    // Skip, pressed after that answer came, ends the screen too rather than leaving it loading.
    VowifiEnablement skipped = start(false);
    CountDownLatch answered = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
    assertTrue(answered.await(30, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
    skipped.findViewById(IdResources.sprint_smf_qs_content_skip).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(skipped.isFinishing());
    assertEquals(VowifiEnablement.RESULT_SERVICE_ERROR, shadowOf(skipped).getResultCode());
  }

  @Test
  public void readsACharacteristicNestedInTheOneAroundIt() {
    // Provisioning documents often nest a characteristic in another one.
    CharacteristicStore cs = new CharacteristicStore(RuntimeEnvironment.getApplication());
    assertTrue(cs.parse("<?xml version=\"1.0\"?><wap-provisioningdoc version=\"1.1\">"
        + "<characteristic type=\"APPLICATION\"><parm name=\"AppID\" value=\"VoWiFi\"/>"
        + "<characteristic type=\"APPADDR\"><parm name=\"Addr\" value=\"deg.example\"/></characteristic>"
        + "<parm name=\"Status\" value=\"0\"/></characteristic></wap-provisioningdoc>"));
    assertEquals("0", cs.getCharacteristicJson("APPLICATION", "VoWiFi").optString("Status"));
    assertEquals("deg.example", cs.getCharacteristicJson("APPADDR", null).optString("Addr"));
  }

  @Test
  public void refusesAnAnswerCutOffAfterATagOpens() throws Exception {
    CharacteristicStore cs = new CharacteristicStore(RuntimeEnvironment.getApplication());
    FutureTask<Boolean> parse = new FutureTask<>(() -> cs.parse("<?xml version=\"1.0\"?><wap-provisioningdoc version=\"1.1\">"
        + "<characteristic type=\"VERS\"><parm name=\"version\" value=\"1\"/></characteristic><"));
    Thread parser = new Thread(parse);
    parser.setDaemon(true);
    parser.start();
    assertFalse(parse.get(30, TimeUnit.SECONDS));
  }
}
