/*
 * Runs the OAuth2 authorize step in a WebView for an app that started this activity for a result,
 * and returns the outcome as a result code. onCreate checks the caller and the extras, prepares
 * the WebView and shows a spinner. LoadAuthUrlTask then builds the authorize URL off the main
 * thread, and its onPostExecute shows the WebView and loads the URL. OAuthWebViewClient reads the
 * title of each finished page and ends the activity when the title signals success or failure. The
 * result codes are 100 with the code on success, 101 for other failures, 102 for bad input, 103
 * for back or a denied request, and 104 when no URL could be built.
 */
package com.evdaro.ms.smf.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.PreferenceStore;
import com.evdaro.ms.smf.SprintSmfResources;
import com.evdaro.ms.smf.internal.http.HttpRequest;
import com.evdaro.ms.smf.internal.net.DeviceInfo;
import com.evdaro.ms.smf.internal.net.NetworkConnector;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * OAuth2 authorize flow activity
 * Load the authorize endpoint
 * to start user oauth
 */
public class OAuthAuthorize extends Activity {

  private static final String oAuthTag = "SMF-" + OAuthAuthorize.class.getSimpleName();

  private NetworkConnector connectionHelper;

  private String brand;
  private String callingPackage;
  private String redirectUri;
  private String clientId;
  private String responseType;

  private WebView webView;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    if (extras == null) {
      finishWithResult(102, null);
      return;
    }

    // getCallingPackage is null unless the activity was started with startActivityForResult, so a
    // plain start ends with 102. The package is later sent as app_identifier, and its signing
    // digest is added to the URL.
    callingPackage = getCallingPackage();
    if (TextUtils.isEmpty(callingPackage)) {
      finishWithResult(102, null);
      return;
    }

    connectionHelper = NetworkConnector.getInstance(this);

    // Brand and client id are removed from the extras while the redirect URI and response type
    // stay. The remaining extras are copied into the success result, so the caller gets back
    // everything it sent except these two values.
    brand = extras.getString("smf_oauth_brand");
    extras.remove("smf_oauth_brand");
    clientId = extras.getString("smf_oauth_client_id");
    extras.remove("smf_oauth_client_id");
    redirectUri = extras.getString("smf_oauth_redirect_uri");
    responseType = extras.getString("smf_oauth_response_type");
    if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri) || TextUtils.isEmpty(responseType)) {
      finishWithResult(102, null);
      return;
    }

    // The WebView is configured now but shown only in onPostExecute; until then the layout below
    // shows a centered spinner.
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setUserAgentString(HttpRequest.userAgent);
    webView.setWebViewClient(new OAuthWebViewClient(extras));

    RelativeLayout view = new RelativeLayout(this);
    view.setBackgroundColor(Color.WHITE);
    view.setLayoutParams(new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    ProgressBar pBar = new ProgressBar(this);
    pBar.setIndeterminate(true);
    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.addRule(RelativeLayout.CENTER_IN_PARENT);
    view.addView(pBar, layout);

    setContentView(view);

    new LoadAuthUrlTask().execute();

    overridePendingTransition(SprintSmfResources.AnimResources.sprint_smf_slide_in,
        SprintSmfResources.AnimResources.sprint_smf_stay);
  }

  /**
   * Every exit goes through here, so each one sets a result and plays the slide-out animation.
   */
  private void finishWithResult(int resultCode, Intent result) {
    if (result == null) {
      setResult(resultCode);
    } else {
      setResult(resultCode, result);
    }
    overridePendingTransition(SprintSmfResources.AnimResources.sprint_smf_stay,
        SprintSmfResources.AnimResources.sprint_smf_slide_out);
    finish();
  }

  @Override
  public void onBackPressed() {
    finishWithResult(103, null);
  }

  @Keep
  public class OAuthWebViewClient extends WebViewClient {
    private Bundle extras;

    public OAuthWebViewClient(Bundle extras) {
      super();
      this.extras = extras;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      String title = view.getTitle();

      if (!TextUtils.isEmpty(title)) {
        // Trace: the title "Success code=abc" splits on the space into Success and code=abc, then
        // on = into code and abc, so abc is returned with result 100. A Success title without that
        // shape does nothing, and the page stays open.
        if (title.startsWith("Success")) {
          String[] split = title.split(" ");
          if (split.length > 1) {
            String[] codeSplit = split[1].split("=");
            if (codeSplit.length > 1) {
              Intent intent = new Intent();
              intent.putExtra("smf_oauth_code", codeSplit[1]);
              intent.putExtras(extras);
              finishWithResult(100, intent);
            }
          }
        } else if (title.startsWith("Failure")) {
          // "Failure error=access_denied" ends with 103, like a back press; any other Failure
          // title, shaped or not, ends with 101.
          String[] split = title.split(" ");
          if (split.length > 1) {
            String[] errorSplit = split[1].split("=");
            if (errorSplit.length > 1) {
              if ("access_denied".equals(errorSplit[1])) {
                finishWithResult(103, null);
                return;
              }
            }
          }
          finishWithResult(101, null);
        }
      }
    }

    /**
     * Returning false lets the WebView follow every link and redirect itself, so the final page,
     * whose title is read above, loads in this view.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return false;
    }
  }

  private final class LoadAuthUrlTask extends AsyncTask {

    @Override
    protected final Object doInBackground(Object[] params) {
      return buildAuthUrl();
    }

    private String buildAuthUrl() {
      String url, encodedString;
      PreferenceStore store = PreferenceStore.getInstance(OAuthAuthorize.this);
      String host = store.getServerUrl();

      //Determine the connection type and security level
      if (!connectionHelper.isNetworkReady()) {
        // Reached only when NetworkConnector reports the network not ready. With no connected
        // network the method returns null, which onPostExecute turns into result 104.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
          return null;
        }
        if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
          switch (ni.getSubtype()) {
            // On these mobile networks a device number starting with zeros needs the keep-alive check
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
              DeviceInfo deviceInfo = DeviceInfo.getInstance(OAuthAuthorize.this);
              String ptn = deviceInfo.getMdn();
              if (!TextUtils.isEmpty(ptn) && ptn.startsWith("000000")
                  && !connectionHelper.isKeepAliveReachable()) {
                return null;
              }
              break;
            default:
              break;
          }
        }
      }

      // Each query value is URL-encoded as UTF-8, and brand is added only when it is non-empty;
      // for example, a client id of "a b" becomes client_id=a+b.
      try {
        String urlPath = store.getQuvPath();
        url = host + urlPath + "/oauth2/authorize?client_id=" + URLEncoder.encode(clientId, "UTF-8");
        url += "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8");
        url += "&response_type=" + URLEncoder.encode(responseType, "UTF-8");
        url += "&app_identifier=" + URLEncoder.encode(callingPackage, "UTF-8");
        String sig = SignatureVerifier.getSignatureDigest(getPackageManager(), callingPackage);
        encodedString = URLEncoder.encode(sig, "UTF-8");
        url += "&fingerprints=" + encodedString;
        if (!TextUtils.isEmpty(brand)) {
          encodedString = "&brand=";
          url += encodedString + URLEncoder.encode(brand, "UTF-8");
        }
      }  catch (UnsupportedEncodingException e) {
        // UTF-8 is a charset every Java platform must support, so this branch is not expected to
        // run. The exception is sent to Firebase crash reporting only when isUidTrusted accepts
        // this process's uid.
        if (SignatureVerifier.isUidTrusted(getApplicationContext(), android.os.Process.myUid())) {
          FirebaseCrash.report(e);
        }
        return null;
      }
      return url;
    }

    @Override
    protected final void onPostExecute(Object result) {
      String authUrl = (String) result;
      super.onPostExecute(authUrl);

      if (TextUtils.isEmpty(authUrl)) {
        finishWithResult(104, null);
        return;
      }

      // Replaces the spinner layout with the WebView prepared in onCreate.
      setContentView(webView);

      // The device id is sent as an X-Sprint-DeviceId header on this load only when it is
      // non-empty; otherwise the URL loads with no extra headers.
      String deviceId = HttpRequest.getDeviceId(OAuthAuthorize.this);
      if (!TextUtils.isEmpty(deviceId)) {
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("X-Sprint-DeviceId", deviceId);

        webView.loadUrl(authUrl, extraHeaders);
      } else {
        webView.loadUrl(authUrl);
      }
    }
  }
}
