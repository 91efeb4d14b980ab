package com.evdaro.ms.smf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evdaro.ms.smf.PreferenceStore;
import com.evdaro.ms.smf.internal.net.NetworkConnector;
import com.evdaro.ms.smf.service.Carrier;
import com.evdaro.stub.StubServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class OAuthAuthorizeTest {

  private static OAuthAuthorize start(String clientId, String redirectUri, String responseType) {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(context, OAuthAuthorize.class)
        .putExtra("smf_oauth_client_id", clientId)
        .putExtra("smf_oauth_redirect_uri", redirectUri)
        .putExtra("smf_oauth_response_type", responseType);
    ActivityController<OAuthAuthorize> controller = Robolectric.buildActivity(OAuthAuthorize.class, intent);
    shadowOf(controller.get()).setCallingPackage(context.getPackageName());
    return controller.setup().get();
  }

  @Test
  public void returnsTheCodeFromTheRedirectPage() throws Exception {
    try (StubServer server = new StubServer(0).addClient("client-1", "secret", "bearer", "hmac-sha-256")) {
      PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
      store.putValue("smf", "server_url", server.url());
      store.putValue("smf", "quv_path", StubServer.QUV);
      OAuthAuthorize activity = start("client-1", "app://done", "code");
      // The authorize URL is built in the background; the WebView replaces the spinner when it is.
      ViewGroup content = activity.findViewById(android.R.id.content);
      for (int i = 0; i < 500 && !(content.getChildAt(0) instanceof WebView); i++) {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
      }
      WebView webView = (WebView) content.getChildAt(0);
      String url = shadowOf(webView).getLastLoadedUrl();
      assertTrue(url, url.startsWith(server.url() + "/quv/oauth2/authorize?client_id=client-1"));

      // The server's answer ends at the redirect with a page whose title carries the code.
      String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
      final String title = page.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
      WebView redirectPage = new WebView(activity) {
        @Override public String getTitle() {
          return title;
        }
      };
      shadowOf(webView).getWebViewClient().onPageFinished(redirectPage, "app://done");

      assertTrue(title, activity.isFinishing());
      assertEquals(100, shadowOf(activity).getResultCode());
      assertEquals(title.substring("Success code=".length()),
          shadowOf(activity).getResultIntent().getStringExtra("smf_oauth_code"));
    }
  }

  @Test
  public void refusesACallWithoutClientIdRedirectUriOrResponseType() {
    String[][] calls = {{null, "app://done", "code"}, {"client-1", null, "code"}, {"client-1", "app://done", null}};
    for (String[] call : calls) {
      OAuthAuthorize activity = start(call[0], call[1], call[2]);
      assertTrue(activity.isFinishing());
      assertEquals(102, shadowOf(activity).getResultCode());
    }
  }

  @Test
  public void theCellularNetworkIsReadyOnceAcquired() throws Exception {
    Carrier.resetSingletons();
    Context context = RuntimeEnvironment.getApplication();
    NetworkConnector connector = NetworkConnector.getInstance(context);
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    // Off Wi-Fi the connector requests the cellular network and waits for the platform to hand it over.
    FutureTask<Boolean> acquire = new FutureTask<>(connector::acquireNetwork);
    Thread waiting = new Thread(acquire);
    waiting.start();
    for (int i = 0; i < 500 && waiting.getState() != Thread.State.TIMED_WAITING; i++) {
      Thread.sleep(10);
    }
    shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
    assertTrue(acquire.get(30, TimeUnit.SECONDS));
    assertTrue(connector.isNetworkReady());
    connector.releaseNetwork();
  }
}
