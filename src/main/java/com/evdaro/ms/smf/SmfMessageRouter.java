/*
 * Receives request messages from client apps, runs each one on a worker thread, and replies
 * through the Messenger the caller supplied. post() queues a Message on a private HandlerThread,
 * and MessageHandler passes it to dispatch(). dispatch() copies the message and sends what 0 to
 * fastPool (configuration, device info, proxy and push registration) and every other value to
 * slowPool (OAuth, token operations and proxied API calls). Each handler removes caller identity
 * keys from the request Bundle, checks access through checkAccess or validateScopes against the
 * server's validate endpoint, and ends in sendReply with a JSON string. Global proxy set, get and
 * reset share lock state kept in the "con" preference group.
 */
package com.evdaro.ms.smf;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.configuration.ConfigurationJobIntentService;
import com.evdaro.ms.smf.configuration.ConfigurationService;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.internal.deg.CharacteristicStore;
import com.evdaro.ms.smf.internal.deg.DegClient;
import com.evdaro.ms.smf.internal.http.HttpRequest;
import com.evdaro.ms.smf.internal.http.HttpResponse;
import com.evdaro.ms.smf.internal.push.FcmRegisterJobIntentService;
import com.evdaro.ms.smf.internal.push.FcmRegisterService;
import com.evdaro.ms.smf.internal.push.PushEventStore;
import com.evdaro.ms.smf.internal.net.DeviceInfo;
import com.evdaro.ms.smf.internal.system.GlobalProxy;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;
import com.evdaro.ms.smf.internal.net.SystemPropertyReader;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.oauth.AuthorizationHeaderBuilder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmfMessageRouter {

  /**
   * Also used as the name of the HandlerThread, so the dispatch thread can be found by name in
   * thread dumps.
   */
  private static final String TAG = "SMF-" + SmfMessageRouter.class.getSimpleName();

  /**
   * withServiceExclusions appends these hosts to the exclusion list of every proxy a caller locks,
   * so requests to them bypass that proxy. Matching against hosts already in the list ignores
   * case, so no host is added twice.
   */
  private static final String[] serviceHosts = new String[] {
      "api.carrier.example", "sandbox.carrier.example", "portal.carrier.example",
      "prov.carrier.example", "gateway.network.example",
      "entitlement.network.example", "north.entitlement.network.example", "inner.entitlement.network.example"
  };

  /**
   * Lazily created singleton; it is read and written only inside the synchronized getInstance, so
   * concurrent first calls cannot build two routers.
   */
  private static SmfMessageRouter instance = null;

  /**
   * Bound to the HandlerThread's looper, so every inbound message passes through dispatch() on
   * that one thread in arrival order before work is fanned out to the pools.
   */
  private final MessageHandler handler;
  /**
   * Six threads used only for what == 0 requests, so configuration and device-info lookups do not
   * queue behind slow network-bound OAuth and API calls.
   */
  private final ExecutorService fastPool;
  /**
   * Four threads shared by OAuth, token and API requests; a fifth concurrent network request waits
   * until one of these threads is free.
   */
  private final ExecutorService slowPool;
  /**
   * Application context, so the long-lived singleton holds no reference to a short-lived Activity
   * or Service.
   */
  private final Context appContext;

  /**
   * Get a reference to the global SMF message router.
   * 
   * @param context The context of the caller.
   * @return The SMF message router, or null if another package is the trusted request processor.
   */
  public static synchronized SmfMessageRouter getInstance(Context context) {
    // Returns null when a different package is recorded as the trusted processor, so only one
    // router instance handles requests on the device. Example: trusted package "p.a" while this
    // package is "p.b" gives null; an empty trusted name, or a match with this package, continues
    // to creation.
    String trustedPackage = SignatureVerifier.getTrustedPackageName(context);
    final boolean trustedPackagePresent = !TextUtils.isEmpty(trustedPackage);
    final boolean trustedPackageIsCallingPackage =
        TextUtils.equals(trustedPackage, context.getPackageName());
    if (trustedPackagePresent && !trustedPackageIsCallingPackage) {
      return null;
    }

    // Created once on first use; every later call returns the same router even if it passes a
    // different context, because the application context is used.
    if (SmfMessageRouter.instance == null) {
      SmfMessageRouter.instance = new SmfMessageRouter(context.getApplicationContext());
    }

    return SmfMessageRouter.instance;
  }

  private SmfMessageRouter(Context context) {
    appContext = context.getApplicationContext();

    // Start a handler thread to dispatch inbound messages.
    HandlerThread handlerThread = new HandlerThread(SmfMessageRouter.TAG);
    // The thread must be started before getLooper(), which waits until the looper exists;
    // otherwise the handler could not be built.
    handlerThread.start();
    handler = new MessageHandler(handlerThread.getLooper());

    // Setup the request thread pools for asynchronously processing inbound requests.
    fastPool = Executors.newFixedThreadPool(6);
    slowPool = Executors.newFixedThreadPool(4);

    // Kick off the configuration service as soon as possible.
    try {
      // Configuration is queued through the JobIntentService when that class can be loaded. The
      // NoClassDefFoundError branch falls back to starting the plain ConfigurationService
      // directly.
      ConfigurationJobIntentService.enqueueWork(context, new Intent());
    } catch (NoClassDefFoundError e) {
      context.startService(new Intent(appContext, ConfigurationService.class));
    }
  }

  /**
   * Safe to call from any thread: the message is only queued here, and processing happens later on
   * the handler thread through dispatch(). The message must carry replyTo, or it is dropped
   * without a reply.
   */
  public void post(Message message) {
    handler.sendMessage(message);
  }

  /**
   * Selects {@code message.what} and passes off processing to a thread pool worker.
   */
  private void dispatch(Message message) {
    // The original caller must always have its replyTo attribute set.
    if (message.replyTo == null) {
      // Without a Messenger there is no way to report anything, so the request is silently
      // dropped.
      return;
    }

    // A request without a data Bundle is answered with a "request_not_found" error and goes no
    // further.
    if (message.getData() == null) {
      sendReply(message.replyTo, null,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(9, "request_not_found").toString());
      return;
    }

    // Delegate processing.
    final int what = message.what;
    // The looper recycles the incoming Message once handleMessage returns, while the pooled worker
    // reads it later, so the worker gets its own copy with what, data and replyTo copied in.
    final Message copy = Message.obtain();
    copy.copyFrom(message);
    // Only what == 0 uses the fast pool; what is captured as a final local so the anonymous
    // Runnable below can switch on it.
    if (what == 0) {
      fastPool.execute(new Runnable() {
        @Override
        public final void run() {
          handleConfigRequest(appContext, copy);
        }
      });
    } else {
      slowPool.execute(new Runnable() {
        @Override
        public final void run() {
          // Any what other than 1 or 2 goes to handleApiRequest, which accepts only 3 and answers
          // everything else with "invalid_request_category".
          switch (what) {
            case 1:
              handleOAuthRequest(appContext, copy);
              break;

            case 2:
              handleTokenOperations(appContext, copy);
              break;

            default:
              handleApiRequest(appContext, copy);
              break;
          }
        }
      });
    }
  }

  /**
   * Builds the success JSON sent to callers: it always contains "success": true, followed by every
   * Bundle entry under its own key, pretty-printed with an indent of 4. Example: a Bundle holding
   * token "abc" gives {"success": true, "token": "abc"}; a null Bundle gives only the success
   * flag. If JSON building fails, a fixed string is returned in which success is the string
   * "false".
   */
  private static String bundleToJson(Bundle responseBundle) {
    JSONObject jsonResponse = new JSONObject();
    try {
      jsonResponse.put("success", true);

      if (responseBundle != null) {
        for (String key : responseBundle.keySet()) {
          jsonResponse.put(key, responseBundle.get(key));
        }
      }
      return jsonResponse.toString(4);
    } catch (JSONException e) {
      return "{ \"success\": \"false\" }";
    }
  }

  /**
   * Handles what == 2. Transaction 1 looks up service information from the DEG client for a named
   * service; transaction 2 returns the stored DEG token. Every outcome, including errors, reaches
   * the caller through the single sendReply at the end, except scope denials, which checkAccess
   * has already answered.
   */
  private static void handleTokenOperations(Context context, Message message) {
    final int what = message.what;
    final Bundle requestData = message.getData();
    final Messenger callback = message.replyTo;
    if (what != 2) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(9, "invalid_request_category").toString());
      return;
    }

    // The default of -1 makes a missing transaction id fail the check below instead of being read
    // as 0.
    final int transactionId = requestData.getInt("smf_transaction_id", -1);
    final String accessToken = requestData.getString("smf_oauth_token");
    // The token, UID and SDK level are removed before any reply is sent, because sendReply echoes
    // the remaining Bundle back to the caller.
    requestData.remove("smf_oauth_token");
    // getInt returns 0 when the key is absent, so a request without a UID is checked as UID 0.
    final int requestorUid = requestData.getInt("smf_uid");
    requestData.remove("smf_uid");
    requestData.remove("smf_sdk_api_level");
    if (transactionId < 0) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "smf_transaction_id").toString());
      return;
    }

    String responseBody = null;
    switch (transactionId) {
      case 1:

        // Validate scopes.
        final boolean isTrustedUid = SignatureVerifier.isUidSignedLikeTrusted(context, requestorUid);
        if (!isTrustedUid) {
          // checkAccess returns true when it has denied the request and already replied, so the
          // handler must return without sending a second reply.
          if (checkAccess(context, callback, requestData,
              AccessToken.fromJsonString(context, accessToken),
              "access_deg_info")) {
            return;
          }
        }

        // Act on the request.
        String currentServiceName = requestData.getString("service_name");
        final boolean forceRefresh = requestData.getBoolean("force", false);
        if (TextUtils.isEmpty(currentServiceName)) {
          responseBody = new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "service_name").toString();
          break;
        } else if (!isVoWifiAllowed(context, currentServiceName)) {
          responseBody = new ErrorCatalog.ErrorResponses.ErrorResponse().addError(10, currentServiceName).toString();
          break;
        }

        // forceRefresh comes from the optional "force" flag, which defaults to false when the
        // caller omits it.
        CharacteristicStore serviceInfo =
            DegClient.requestService(context, currentServiceName, forceRefresh);
        JSONObject currentService = null;
        if (serviceInfo != null) {
          // Only the APPLICATION characteristic with the requested name is returned; a null store
          // or a missing characteristic both end in "deg_response_empty".
          currentService = serviceInfo.getCharacteristicJson("APPLICATION", currentServiceName);
        }

        if (currentService != null) {
          try {
            JSONObject rootJson = new JSONObject();
            rootJson.put(currentServiceName, currentService);
            // The characteristic is wrapped under the service name, for example {"VoWiFi": {...}};
            // this body does not pass through bundleToJson, so it carries no "success" key.
            responseBody = rootJson.toString(4);
          } catch (JSONException e) {
            // Crash reports are sent only when this process's own UID passes isUidTrusted; the
            // same guard is used before every FirebaseCrash.report in this class.
            if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
              FirebaseCrash.report(e);
            }
            responseBody = new ErrorCatalog.ErrorResponses.ErrorResponse().addError(9, "internal_error").toString();
          }
        } else {
          responseBody = new ErrorCatalog.ErrorResponses.ErrorResponse().addError(4, "deg_response_empty").toString();
        }
        break;

      case 2:

        // Validate scopes.
        if (checkAccess(context, callback, requestData,
            AccessToken.fromJsonString(context, accessToken),
            "access_deg_info")) {
          return;
        }

        // Return the stored DEG token.
        String degToken = DegClient.getToken(context);
        // An empty or missing stored token is reported as "deg_token_empty" rather than returned
        // as an empty value.
        if (TextUtils.isEmpty(degToken)) {
          responseBody = new ErrorCatalog.ErrorResponses.ErrorResponse().addError(4, "deg_token_empty").toString();
        } else {
          Bundle responseData = new Bundle();
          responseData.putString("token", degToken);
          responseBody = bundleToJson(responseData);
        }
        break;

      default:
        responseBody = new ErrorCatalog.ErrorResponses.ErrorResponse().addError(10, "invalid_transaction_id").toString();
        break;
    }

    sendReply(callback, requestData, responseBody);
  }

  /**
   * Handles what == 0. Every transaction id below 100 is a device-information query, 100 registers
   * push events, 101 reports the API level, and 102 to 104 set, reset and read the global proxy.
   */
  private static void handleConfigRequest(Context context, Message message) {
    final int what = message.what;
    final Bundle requestData = message.getData();
    final Messenger callback = message.replyTo;
    if (what != 0) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(9, "invalid_request_category").toString());
      return;
    }

    final int transactionId = requestData.getInt("smf_transaction_id", -1);

    // A missing id (-1) also lands here; handleDeviceInfoRequest runs its access check first and
    // then answers it with "invalid_transaction_id".
    if (transactionId < 100) {
      handleDeviceInfoRequest(context, callback, requestData);
      return;
    }

    switch (transactionId) {
      case 102:
        handleGlobalProxySet(context, callback, requestData);
        return;

      case 103:
        handleGlobalProxyReset(context, callback, requestData);
        return;

      case 104:
        handleGlobalProxyGet(context, callback, requestData);
        return;
      case 100:
        handlePushRegistration(context, callback, requestData);
        return;

      case 101:
        Bundle responseData = new Bundle();
        // The API level is a constant; callers get {"success": true, "api_level": 11} through
        // bundleToJson.
        responseData.putInt("api_level", 11);
        sendReply(callback, requestData, SmfMessageRouter.bundleToJson(responseData));
        return;

      default:
        sendReply(callback, requestData,
            new ErrorCatalog.ErrorResponses.ErrorResponse().addError(10, "invalid_transaction_id").toString());
        return;
    }
  }

  /**
   * Handles what == 1 by building a form-encoded POST to the server's /oauth2/token or
   * /oauth2/revoke endpoint. Client credentials plus the caller's package names and signature
   * digest are always sent; transaction 0 adds grant-specific fields and transaction 1 adds the
   * token being revoked. Any further string entries that are not reserved, such as scopes, are
   * appended before the request runs.
   */
  private static void handleOAuthRequest(Context context, Message message) {
    final int what = message.what;
    final Bundle requestData = message.getData();
    final Messenger callback = message.replyTo;
    if (what != 1) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(9, "invalid_request_category").toString());
      return;
    }

    PreferenceStore store = PreferenceStore.getInstance(context);
    // Base URL for both OAuth endpoints: the stored server URL followed by the quv path; each
    // transaction appends its own endpoint path.
    StringBuilder sb = new StringBuilder(store.getServerUrl());
    sb.append(store.getQuvPath());

    StringBuilder requestParams = new StringBuilder();

    // Extract the required authorization parameters from the request.
    final String clientId = requestData.getString("smf_oauth_client_id");
    // Credentials are removed as soon as they are read, so no later reply echoes them back in the
    // request Bundle.
    requestData.remove("smf_oauth_client_id");
    final String clientSecret = requestData.getString("smf_oauth_client_secret");
    requestData.remove("smf_oauth_client_secret");
    // When both are missing, the error names only the client id.
    if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret)) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3,
              TextUtils.isEmpty(clientId) ? "smf_oauth_client_id"
                  : "smf_oauth_client_secret").toString());
      return;
    }

    // Request UID for various purposes.
    final int requestorUid = requestData.getInt("smf_uid");
    requestData.remove("smf_uid");
    requestData.remove("smf_sdk_api_level");

    // Only allow trusted, platform-signed or CDM apps to override the cellular data restriction.
    // Otherwise, get the package name and signature for the requesting app.
    String appIdentifiers = SignatureVerifier.getUidPackageNames(context, requestorUid);
    String fingerPrint = SignatureVerifier.getUidSignatureDigest(context, requestorUid);
    boolean mobileDataFallback = false;
    // The key is removed whether or not it is honored, so an untrusted caller's flag is dropped
    // and never forwarded as a form field.
    if (requestData.containsKey("smf_use_ota")) {
      if ( SignatureVerifier.isUidTrusted(context, requestorUid) ||
              SignatureVerifier.isUidAndroidSigned(context, requestorUid) ||
              SignatureVerifier.isUidCdm(context, requestorUid)) {
        mobileDataFallback = requestData.getBoolean("smf_use_ota", false);
      }
      requestData.remove("smf_use_ota");
    }

    try {
      // Resulting body so far, for example:
      // client_id=a&client_secret=b&app_identifier=<packages>&fingerprints=<digest>. Every later
      // field begins with "&" because this part is never empty.
      requestParams.append("client_id=");
      requestParams.append(URLEncoder.encode(clientId, "UTF-8"));
      requestParams.append("&client_secret=");
      requestParams.append(URLEncoder.encode(clientSecret, "UTF-8"));
      requestParams.append("&app_identifier=");
      requestParams.append(URLEncoder.encode(appIdentifiers, "UTF-8"));
      requestParams.append("&fingerprints=");
      requestParams.append(URLEncoder.encode(fingerPrint, "UTF-8"));
    } catch (UnsupportedEncodingException uee) {
      if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
        FirebaseCrash.report(uee);
      }
    }

    // Read after the shared fields so both transactions start from the same body; a missing id
    // (-1) falls to the default error.
    final int transactionId = requestData.getInt("smf_transaction_id", -1);
    switch (transactionId) {
      case 0:
        sb.append("/oauth2/token");

        // The grant type stays in the Bundle, but its "smf_oauth_" prefix keeps the
        // extra-parameter loop below from sending it a second time.
        String authGrantType = requestData.getString("smf_oauth_grant_type");
        if (TextUtils.isEmpty(authGrantType)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "smf_oauth_grant_type").toString());
          return;
        } else {
          try {
            requestParams.append("&grant_type=");
            requestParams.append(URLEncoder.encode(authGrantType, "UTF-8"));
          } catch (UnsupportedEncodingException uee) {
            if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
              FirebaseCrash.report(uee);
            }
          }

          // Only these three grant types require extra fields; any other non-empty grant type is
          // sent with just grant_type and the shared fields.
          if ("authorization_code".equals(authGrantType)) {
            // Request an access token using an authorization code.
            String authCode = requestData.getString("smf_oauth_code");
            if (TextUtils.isEmpty(authCode)) {
              sendReply(callback, requestData,
                  new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "smf_oauth_code").toString());
              return;
            } else {
              requestData.remove("smf_oauth_code");
              try {
                requestParams.append("&code=");
                requestParams.append(URLEncoder.encode(authCode, "UTF-8"));
              } catch (UnsupportedEncodingException uee) {
                if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
                  FirebaseCrash.report(uee);
                }
              }
            }

          } else if ("refresh_token".equals(authGrantType)) {
            // Refresh an existing token.
            String refreshToken = requestData.getString("smf_oauth_refresh_token");
            if (TextUtils.isEmpty(refreshToken)) {
              sendReply(callback, requestData,
                  new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "smf_oauth_refresh_token").toString());
              return;
            } else {
              requestData.remove("smf_oauth_refresh_token");
              try {
                requestParams.append("&refresh_token=");
                requestParams.append(URLEncoder.encode(refreshToken, "UTF-8"));
              } catch (UnsupportedEncodingException uee) {
                if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
                  FirebaseCrash.report(uee);
                }
              }
            }

          } else if ("password".equals(authGrantType)) {
            // Request an access token using username and password.
            String username = requestData.getString("smf_oauth_username");
            String password = requestData.getString("smf_oauth_password");
            // When both are missing, the error names only the username.
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
              sendReply(callback, requestData,
                  new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3,
                      TextUtils.isEmpty(username) ? "smf_oauth_username"
                          : "smf_oauth_password").toString());
              return;
            } else {
              requestData.remove("smf_oauth_username");
              requestData.remove("smf_oauth_password");
              try {
                requestParams.append("&username=");
                requestParams.append(URLEncoder.encode(username, "UTF-8"));
                requestParams.append("&password=");
                requestParams.append(URLEncoder.encode(password, "UTF-8"));
              } catch (UnsupportedEncodingException uee) {
                if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
                  FirebaseCrash.report(uee);
                }
              }
            }
          }
        }
        break;

      case 1:
        sb.append("/oauth2/revoke");

        // Revoking a token is easy, just get the token.
        String serializedAccessToken = requestData.getString("smf_oauth_token");
        if (TextUtils.isEmpty(serializedAccessToken)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "smf_oauth_token").toString());
          return;
        } else {
          requestData.remove("smf_oauth_token");
          final AccessToken accessToken =
              AccessToken.fromJsonString(context, serializedAccessToken);
          if (accessToken == null) {
            sendReply(callback, requestData,
                new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "invalid_token").toString());
            return;

          } else {
            try {
              requestParams.append("&token=");
              // Only the bare access token string taken from the parsed object is sent to the
              // revoke endpoint.
              requestParams.append(URLEncoder.encode(accessToken.getAccessToken(), "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
              if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
                FirebaseCrash.report(uee);
              }
            }
          }
        }
        break;

      default:
        sendReply(callback, requestData,
            new ErrorCatalog.ErrorResponses.ErrorResponse().addError(10, "invalid_transaction_id").toString());
        return;
    }

    // Extract scopes and other data from the request.
    for (String key : requestData.keySet()) {
      if (SmfMessageRouter.isReservedKey(key)) {
        continue;
      }
      String value = requestData.getString(key);
      if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
        try {
          requestParams.append("&");
          requestParams.append(URLEncoder.encode(key, "UTF-8"));
          requestParams.append("=");
          requestParams.append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
          if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
            FirebaseCrash.report(uee);
          }
        }
      }
    }

    // Finish the request and execute it.
    final HttpRequest request = new HttpRequest(context, sb.toString())
        .addHeader("Content-Type", "application/x-www-form-urlencoded")
        .addHeader("x-spr-date", HttpRequest.dateFormat.format(new Date()))
        .setMethod("POST").setBody(requestParams.toString());
    // Set from the checked smf_use_ota flag; stays false unless a trusted, platform-signed or CDM
    // caller asked for it.
    request.mobileAllowed = mobileDataFallback;

    final HttpResponse responseData = request.execute();
    // A null response and an HTTP failure both go through replyWithHttpResult, which turns them
    // into error JSON.
    if (responseData == null || !responseData.isSuccessful()) {
      replyWithHttpResult(callback, requestData, responseData);
    } else {
      // A successful revoke returns the generic success JSON; a successful token request returns
      // the server body unchanged.
      if (transactionId == 1) {
        sendReply(callback, requestData, SmfMessageRouter.bundleToJson(null));
      } else {
        sendReply(callback, requestData, responseData.body);
      }
    }
  }

  /**
   * Handles what == 3: a proxied call to a server API path on behalf of the caller. It fills
   * device-identifier placeholders in the path, collects identifiers requested through smf_use_*
   * flags, builds the full URL from the stored server URL, picks the HTTP method from the request
   * type and the caller's SDK level, builds query parameters or a body, signs the request with the
   * caller's token, and forwards the server response.
   */
  private static void handleApiRequest(Context context, Message message) {
    final int what = message.what;
    final Bundle requestData = message.getData();
    final Messenger callback = message.replyTo;
    if (what != 3) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(9, "invalid_request_category").toString());
      return;
    }

    // Extract the request type.
    final int requestType = requestData.getInt("smf_request_method", 1);

    // Get the path and OAuth token.
    String path = requestData.getString("smf_api_endpoint");
    // The token is removed from the Bundle here but kept in a local variable for signing.
    final String serializedAccessToken = requestData.getString("smf_oauth_token");
    requestData.remove("smf_oauth_token");

    // Request UID for various purposes.
    final int requestorUid = requestData.getInt("smf_uid");
    requestData.remove("smf_uid");
    // 0 when absent, which the URL building and method mapping below treat as the oldest client
    // level.
    final int requestorApiLevel = requestData.getInt("smf_sdk_api_level");
    requestData.remove("smf_sdk_api_level");

    // Replace parameter placeholders with the corresponding value.
    if (!TextUtils.isEmpty(path) && path.contains("{")) {
      try {
        final DeviceInfo di = DeviceInfo.getInstance(context);
        // {deviceId} prefers the MEID and falls back to the IMEI; when both are empty the error
        // names "imei".
        if (path.contains("{deviceId}")) {
          // Prefer the MEID, falling back to the IMEI.
          String parameterValue = di.getMeid();
          if (TextUtils.isEmpty(parameterValue)) {
            parameterValue = di.getImei();
            if (TextUtils.isEmpty(parameterValue)) {
              throw new MissingParameterException(
                  new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "imei"));
            }
            path = path.replace("{deviceId}", parameterValue);
          } else {
            path = path.replace("{deviceId}", parameterValue);
          }
        }

        if (path.contains("{mdn}")) {
          final String parameterValue = di.getMdn();
          if (TextUtils.isEmpty(parameterValue)) {
            throw new MissingParameterException(
                new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "mdn"));
          } else {
            path = path.replace("{mdn}", parameterValue);
          }
        }

        if (path.contains("{msid}")) {
          final String parameterValue = di.getMsid();
          if (TextUtils.isEmpty(parameterValue)) {
            throw new MissingParameterException(
                new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "msid"));
          } else {
            path = path.replace("{msid}", parameterValue);
          }
        }

        // The NAI error uses the name "cdma_nai", which matches the key used in the device-info
        // replies.
        if (path.contains("{nai}")) {
          final String parameterValue = di.getNai();
          if (TextUtils.isEmpty(parameterValue)) {
            throw new MissingParameterException(
                new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "cdma_nai"));
          } else {
            path = path.replace("{nai}", parameterValue);
          }
        }

        if (path.contains("{euimid}")) {
          final String parameterValue = di.getEuimid();
          if (TextUtils.isEmpty(parameterValue)) {
            throw new MissingParameterException(
                new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "euimid"));
          } else {
            path = path.replace("{euimid}", parameterValue);
          }
        }

        if (path.contains("{iccid}")) {
          final String parameterValue = di.getIccid();
          if (TextUtils.isEmpty(parameterValue)) {
            throw new MissingParameterException(
                new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "iccid"));
          } else {
            path = path.replace("{iccid}", parameterValue);
          }
        }

        if (path.contains("{imei}")) {
          final String parameterValue = di.getImei();
          if (TextUtils.isEmpty(parameterValue)) {
            throw new MissingParameterException(
                new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "imei"));
          } else {
            path = path.replace("{imei}", parameterValue);
          }
        }

        // The {lte_imsi} placeholder is filled from getImsi, and its error names "imsi".
        if (path.contains("{lte_imsi}")) {
          final String parameterValue = di.getImsi();
          if (TextUtils.isEmpty(parameterValue)) {
            throw new MissingParameterException(
                new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "imsi"));
          } else {
            path = path.replace("{lte_imsi}", parameterValue);
          }
        }

        if (path.contains("{meid}")) {
          final String parameterValue = di.getMeid();
          if (TextUtils.isEmpty(parameterValue)) {
            throw new MissingParameterException(
                new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "meid"));
          } else {
            path = path.replace("{meid}", parameterValue);
          }
        }

        if (path.contains("{msisdn}")) {
          final String parameterValue = di.getMsisdn();
          if (TextUtils.isEmpty(parameterValue)) {
            throw new MissingParameterException(
                new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "msisdn"));
          } else {
            path = path.replace("{msisdn}", parameterValue);
          }
        }
      } catch (MissingParameterException mpe) {
        // An exception without an error object still gets a generic "missing_parameter" reply, so
        // the caller always hears back.
        if (mpe.getError() == null) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "missing_parameter").toString());
        } else {
          sendReply(callback, requestData, mpe.getError().toString());
        }
        return;
      }
    }

    // A path that was missing, or empty after substitution, cannot be sent, so it fails here
    // before any identifier lookups.
    if (TextUtils.isEmpty(path)) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "missing_parameter").toString());
      return;
    }

    // Create a static parameters bundle.
    DeviceInfo di = DeviceInfo.getInstance(context);
    Bundle userInfoData = new Bundle();

    // Authentication token
    if (requestData.containsKey("smf_use_authentication_token")
        || requestData.containsKey("smf_use_authentication_token_req")) {

      boolean isDefined = requestData.getBoolean("smf_use_authentication_token", false);
      boolean isRequired = requestData.getBoolean("smf_use_authentication_token_req", false);

      if (isDefined || isRequired) {
        String extendedAttribute = DegClient.getToken(context);
        if (isRequired && TextUtils.isEmpty(extendedAttribute)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "authenticationToken").toString());
          return;
        }
        // The value may be empty here; the parameter and body loops skip empty values, so an
        // optional identifier that is missing simply does not appear in the request.
        userInfoData.putString("authenticationToken", extendedAttribute);
      }

      requestData.remove("smf_use_authentication_token");
      requestData.remove("smf_use_authentication_token_req");
    }

    // MDN
    if (requestData.containsKey("smf_use_cdma_mdn")
        || requestData.containsKey("smf_use_cdma_mdn_req")) {

      boolean isDefined = requestData.getBoolean("smf_use_cdma_mdn", false);
      boolean isRequired = requestData.getBoolean("smf_use_cdma_mdn_req", false);

      if (isDefined || isRequired) {
        String extendedAttribute = di.getMdn();
        if (isRequired && TextUtils.isEmpty(extendedAttribute)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "mdn").toString());
          return;
        }
        userInfoData.putString("mdn", extendedAttribute);
      }

      requestData.remove("smf_use_cdma_mdn");
      requestData.remove("smf_use_cdma_mdn_req");
    }

    // MSID
    if (requestData.containsKey("smf_use_cdma_msid")
        || requestData.containsKey("smf_use_cdma_msid_req")) {

      boolean isDefined = requestData.getBoolean("smf_use_cdma_msid", false);
      boolean isRequired = requestData.getBoolean("smf_use_cdma_msid_req", false);

      if (isDefined || isRequired) {
        String extendedAttribute = di.getMsid();
        if (isRequired && TextUtils.isEmpty(extendedAttribute)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "msid").toString());
          return;
        }
        userInfoData.putString("msid", extendedAttribute);
      }

      requestData.remove("smf_use_cdma_msid");
      requestData.remove("smf_use_cdma_msid_req");
    }

    // CDMA NAI
    if (requestData.containsKey("smf_use_cdma_nai")
        || requestData.containsKey("smf_use_cdma_nai_req")) {
      final boolean isDefined = requestData.getBoolean("smf_use_cdma_nai", false);
      boolean isRequired = requestData.getBoolean("smf_use_cdma_nai_req", false);

      if (isDefined || isRequired) {
        String extendedAttribute = di.getNai();
        if (isRequired && TextUtils.isEmpty(extendedAttribute)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "cdma_nai").toString());
          return;
        }
        userInfoData.putString("cdma_nai", extendedAttribute);
      }

      requestData.remove("smf_use_cdma_nai");
      requestData.remove("smf_use_cdma_nai_req");
    }

    // EUIMID
    if (requestData.containsKey("smf_use_euimid")
        || requestData.containsKey("smf_use_euimid_req")) {
      boolean isDefined = requestData.getBoolean("smf_use_euimid", false);
      boolean isRequired = requestData.getBoolean("smf_use_euimid_req", false);

      if (isDefined || isRequired) {
        String extendedAttribute = di.getEuimid();
        if (isRequired && TextUtils.isEmpty(extendedAttribute)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "euimid").toString());
          return;
        }
        userInfoData.putString("euimid", extendedAttribute);
      }

      requestData.remove("smf_use_euimid");
      requestData.remove("smf_use_euimid_req");
    }

    // ICCID
    if (requestData.containsKey("smf_use_iccid")
        || requestData.containsKey("smf_use_iccid_req")) {
      boolean isDefined = requestData.getBoolean("smf_use_iccid", false);
      boolean isRequired = requestData.getBoolean("smf_use_iccid_req", false);

      if (isDefined || isRequired) {
        String extendedAttribute = di.getIccid();
        if (isRequired && TextUtils.isEmpty(extendedAttribute)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "iccid").toString());
          return;
        }
        userInfoData.putString("iccid", extendedAttribute);
      }

      requestData.remove("smf_use_iccid");
      requestData.remove("smf_use_iccid_req");
    }

    // IMEI
    if (requestData.containsKey("smf_use_imei")
        || requestData.containsKey("smf_use_imei_req")) {
      boolean isDefined = requestData.getBoolean("smf_use_imei", false);
      boolean isRequired = requestData.getBoolean("smf_use_imei_req", false);

      if (isDefined || isRequired) {
        String extendedAttribute = di.getImei();
        if (isRequired && TextUtils.isEmpty(extendedAttribute)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "imei").toString());
          return;
        }
        userInfoData.putString("imei", extendedAttribute);
      }

      requestData.remove("smf_use_imei");
      requestData.remove("smf_use_imei_req");
    }

    // LTE IMSI
    if (requestData.containsKey("smf_use_lte_imsi")
        || requestData.containsKey("smf_use_lte_imsi_req")) {
      boolean isDefined = requestData.getBoolean("smf_use_lte_imsi", false);
      boolean isRequired = requestData.getBoolean("smf_use_lte_imsi_req", false);

      if (isDefined || isRequired) {
        String extendedAttribute = di.getImsi();
        if (isRequired && TextUtils.isEmpty(extendedAttribute)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "imsi").toString());
          return;
        }
        userInfoData.putString("imsi", extendedAttribute);
      }

      requestData.remove("smf_use_lte_imsi");
      requestData.remove("smf_use_lte_imsi_req");
    }

    // MEID
    if (requestData.containsKey("smf_use_meid")
        || requestData.containsKey("smf_use_meid_req")) {
      boolean isDefined = requestData.getBoolean("smf_use_meid", false);
      boolean isRequired = requestData.getBoolean("smf_use_meid_req", false);

      if (isDefined || isRequired) {
        String extendedAttribute = di.getMeid();
        if (isRequired && TextUtils.isEmpty(extendedAttribute)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "meid").toString());
          return;
        }
        userInfoData.putString("meid", extendedAttribute);
      }

      requestData.remove("smf_use_meid");
      requestData.remove("smf_use_meid_req");
    }

    // MSISDN
    if (requestData.containsKey("smf_use_msisdn")
        || requestData.containsKey("smf_use_msisdn_req")) {
      boolean isDefined = requestData.getBoolean("smf_use_msisdn", false);
      boolean isRequired = requestData.getBoolean("smf_use_msisdn_req", false);

      if (isDefined || isRequired) {
        String extendedAttribute = di.getMsisdn();
        if (isRequired && TextUtils.isEmpty(extendedAttribute)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "msisdn").toString());
          return;
        }
        userInfoData.putString("msisdn", extendedAttribute);
      }

      requestData.remove("smf_use_msisdn");
      requestData.remove("smf_use_msisdn_req");
    }

    // IMPU
    if (requestData.containsKey("smf_use_impu")) {
      boolean isDefined = requestData.getBoolean("smf_use_impu", false);
      if (isDefined) {
        String extendedAttribute = di.getImpu();
        if (TextUtils.isEmpty(extendedAttribute)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "impu").toString());
          return;
        }
        userInfoData.putString("impu", extendedAttribute);
      }

      requestData.remove("smf_use_impu");
    }

    // IMPI
    if (requestData.containsKey("smf_use_impi")) {
      boolean isDefined = requestData.getBoolean("smf_use_impi", false);
      if (isDefined) {
        String extendedAttribute = di.getImpi();
        if (TextUtils.isEmpty(extendedAttribute)) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "impi").toString());
          return;
        }
        userInfoData.putString("impi", extendedAttribute);
      }

      requestData.remove("smf_use_impi");
    }

    // The token, path and request type are checked together and reported under the same
    // "smf_oauth_token" error name.
    if (TextUtils.isEmpty(serializedAccessToken) || TextUtils.isEmpty(path)
        || requestType < 0) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "smf_oauth_token").toString());
      return;
    }

    PreferenceStore prefStore = PreferenceStore.getInstance(context);
    String basePath = prefStore.getServerUrl();
    if (requestorApiLevel >= 9) {
      path = basePath + prefStore.getQuvPath() + path;
    } else {
      // Older clients send the path with the "/quv" prefix included.
      path = path.replace("/quv", prefStore.getQuvPath());
      path = basePath + path;
    }

    // Parsed only after the path is built; a token that cannot be parsed is reported as
    // "invalid_token".
    final AccessToken accessToken =
        AccessToken.fromJsonString(context, serializedAccessToken);
    if (accessToken == null) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "invalid_token").toString());
      return;
    }

    boolean mobileDataFallback = false;
    // Here the OTA scope is checked locally on the parsed token, with no server round trip,
    // alongside the UID checks. The key is removed either way so it is not forwarded.
    if (requestData.containsKey("smf_use_ota")) {
      if (SignatureVerifier.isUidTrusted(context, requestorUid) ||
              SignatureVerifier.isUidAndroidSigned(context, requestorUid) ||
              accessToken.hasScope("https://api.carrier.example/auth/access_ota")) {
        mobileDataFallback = requestData.getBoolean("smf_use_ota", false);
      }
      requestData.remove("smf_use_ota");
    }

    final HttpRequest baseRequest = new HttpRequest(context, path);
    baseRequest.mobileAllowed = mobileDataFallback;
    final HttpRequest request =
        baseRequest.addHeader("x-spr-date", HttpRequest.dateFormat.format(new Date()));

    // Method mapping: 0 is GET and 3 is DELETE. Type 1 is POST for SDK level 4 and above and PUT
    // below it; any other type, such as 2, is the reverse. Example: type 1 from a level 3 client
    // is sent as PUT.
    switch (requestType) {
      case 0:
        request.setMethod("GET");
        break;

      case 3:
        request.setMethod("DELETE");
        break;

      case 1:
        if (requestorApiLevel >= 4) {
          request.setMethod("POST");
        } else {
          request.setMethod("PUT");
        }
        break;

      default:
        if (requestorApiLevel >= 4) {
          request.setMethod("PUT");
        } else {
          request.setMethod("POST");
        }
        break;
    }

    /**
     * Determine if this is a raw body request (instead of key/value pairs).
     */
    boolean useBodyOnly =
        requestData.containsKey("smf_request_body")
            && requestData.containsKey("smf_request_body_type");
    // Both keys must be present for raw mode; the caller's body is sent as is, only when
    // non-empty, and the collected identifiers in userInfoData are not added to it.
    if (useBodyOnly) {
      String mimeType = requestData.getString("smf_request_body_type");
      request.addHeader("Content-Type", mimeType);
      String body = requestData.getString("smf_request_body");
      if (!TextUtils.isEmpty(body)) {
        request.setBody(body);
      }
    } else if (!TextUtils.equals("POST", request.method)
        && !TextUtils.equals("PUT", request.method)) {
      // Extract UserInfo key-value pairs and additional parameters from the request if this is not
      // a POST or PUT request.
      Bundle params = new Bundle();
      // userInfoData is added after the request fields, so an identifier overrides a caller field
      // with the same key.
      params.putAll(requestData);
      params.putAll(userInfoData);
      Set<String> paramKeys = params.keySet();
      for (String key : paramKeys) {
        if (SmfMessageRouter.isReservedKey(key)) {
          continue;
        }
        // getString gives null for non-string values, so numbers, booleans and nested Bundles are
        // never sent as parameters.
        String value = params.getString(key);
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
          request.addParam(key, value);
        }
      }
    } else {
      // If this is a POST or PUT request, the default Content-Type is application/x-www-form-urlencoded
      // unless otherwise specified.
      String mimeType = requestData.getString("smf_request_body_type",
              "application/x-www-form-urlencoded");
      // A body type supplied without smf_request_body still sets the Content-Type and the encoding
      // used below; without it the body is form-encoded.
      request.addHeader("Content-Type", mimeType);
      // Only the exact string "application/json" switches to a JSON body; a value such as
      // "application/json; charset=utf-8" is form-encoded.
      boolean mimeTypeValidForBodyConversion = "application/json".equals(mimeType);

      // Extract UserInfo key/value pair and additional parameters from the request if this is a POST or PUT request.
      StringBuilder body = new StringBuilder();
      JSONObject jsonBody = new JSONObject();

      // Prevents a leading "&": the separator is written before every pair except the first that
      // is actually encoded.
      boolean firstParam = true;
      Bundle params = new Bundle();
      params.putAll(requestData);
      params.putAll(userInfoData);
      Set<String> bodyKeys = params.keySet();
      for (String key : bodyKeys) {
        if (SmfMessageRouter.isReservedKey(key)) {
          continue;
        }

        String value = params.getString(key);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
          continue;
        }

        if (mimeTypeValidForBodyConversion) {
          try {
            // Every JSON value is a string, since only string Bundle entries get this far.
            jsonBody.put(key, value);
          } catch (JSONException e) {
            if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
              FirebaseCrash.report(e);
            }
          }
        } else {
          if (firstParam) {
            firstParam = false;
          } else {
            body.append("&");
          }
          try {
            body.append(URLEncoder.encode(key, "UTF-8"));
            body.append("=");
            body.append(URLEncoder.encode(value, "UTF-8"));
          } catch (UnsupportedEncodingException uee) {
            if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
              FirebaseCrash.report(uee);
            }
          }
        } // if (mimeTypeValidForBodyConversion)
      } // for (String key : bodyKeys)

      // No body is set when nothing was collected, so an empty POST or PUT carries only its
      // Content-Type header.
      if (mimeTypeValidForBodyConversion && jsonBody.length() > 0) {
        request.setBody(jsonBody.toString());
      } else if (!mimeTypeValidForBodyConversion && !TextUtils.isEmpty(body.toString())) {
        request.setBody(body.toString());
      }

    } // if (useBodyOnly)

    // Built from the finished request, so it must come after the method, parameters and body have
    // all been set; an empty header means the token could not sign the request.
    final String authorizationHeaderValue =
        AuthorizationHeaderBuilder.buildAuthorizationHeader(accessToken, request);
    if (TextUtils.isEmpty(authorizationHeaderValue)) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "invalid_token").toString());
      return;
    }
    request.addHeader("Authorization", authorizationHeaderValue);

    final HttpResponse responseData = request.execute();
    if (responseData == null) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(9, "connectivity_failure").toString());
    } else if (!responseData.isSuccessful()) {
      replyWithHttpResult(callback, requestData, responseData);
    } else {
      // An empty successful response is replaced by the generic success JSON, so callers always
      // receive a JSON body.
      if (TextUtils.isEmpty(responseData.body)) {
        responseData.body = SmfMessageRouter.bundleToJson(null);
      }

      sendReply(callback, requestData, responseData.body);
    }
  }

  /**
   * Gates only the "VoWiFi" service; every other name is allowed. With the system property read at
   * index 650 empty, access depends on an IMPI being present. With a numeric value, any non-zero
   * number allows it. A non-numeric value denies it. Example: "0" denies, "3" allows, "on" denies.
   */
  private static boolean isVoWifiAllowed(Context context, String serviceName) {
    boolean requestIsAllowed = true;

    // Only the VoWiFi service is checked.
    if ("VoWiFi".equals(serviceName)) {
      final String vowifiState =
          SystemPropertyReader.getInstance(context).getStringProperty(650);

      if (TextUtils.isEmpty(vowifiState)) {
        // If not set by the device, make sure an IMPI is present before returning true.
        requestIsAllowed =
            !TextUtils.isEmpty(DeviceInfo.getInstance(context).getImpi());
        
      } else {
        try {
          int fullVowifiState = Integer.parseInt(vowifiState);
          requestIsAllowed = fullVowifiState != 0;
        } catch (NumberFormatException nfe) {
          if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
            FirebaseCrash.report(nfe);
          }

          requestIsAllowed = false;
        }
      }
    }

    return requestIsAllowed;
  }

  /**
   * Answers transaction ids below 100. Callers signed like the trusted package skip the scope
   * check; others need either of the two device-info scopes, and validateScopes accepts the token
   * if the server grants any one of them. The token is removed from the Bundle only on that second
   * path.
   */
  private static void handleDeviceInfoRequest(Context context, Messenger callback,
      Bundle requestData) {
    // Validate UID
    final int requestorUid = requestData.getInt("smf_uid");
    requestData.remove("smf_uid");
    requestData.remove("smf_sdk_api_level");
    final boolean isTrustedUid = SignatureVerifier.isUidSignedLikeTrusted(context, requestorUid);
    if (!isTrustedUid) {
      // Validate scopes.
      final String serializedAccessToken = requestData.getString("smf_oauth_token");
      requestData.remove("smf_oauth_token");
      if (validateScopes(context, callback, requestData,
          AccessToken.fromJsonString(context, serializedAccessToken),
          Arrays.asList("https://api.carrier.example/auth/access_device_info", "access_device_info"))) {
        return;
      }
    }

    // Act on the request.
    final DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
    final int transId = requestData.getInt("smf_transaction_id", -1);
    String responseBody = "";
    Bundle responseData = new Bundle();
    switch (transId) {
      case 5:
        // A bit mask where each set bit adds one identifier to the reply. Example: 0x41 returns
        // "mdn" (bit 1) and "imei" (bit 0x40). A missing key reads as 0, which returns only the
        // success flag.
        int telecomIdentifiers = requestData.getInt("smf_telecom_identifiers");
        if ((telecomIdentifiers & 8) == 8) {
          responseData.putString("authenticationToken",
              DegClient.getToken(context));
        }

        if ((telecomIdentifiers & 1) == 1) {
          responseData.putString("mdn",
              deviceInfo.getMdn());
        }

        if ((telecomIdentifiers & 2) == 2) {
          responseData.putString("msid",
              deviceInfo.getMsid());
        }

        if ((telecomIdentifiers & 0x200) == 0x200) {
          responseData.putString("cdma_nai",
              deviceInfo.getNai());
        }

        if ((telecomIdentifiers & 0x100) == 0x100) {
          responseData.putString("euimid",
              deviceInfo.getEuimid());
        }

        if ((telecomIdentifiers & 0x10) == 0x10) {
          responseData.putString("iccid",
              deviceInfo.getIccid());
        }

        if ((telecomIdentifiers & 0x40) == 0x40) {
          responseData.putString("imei",
              deviceInfo.getImei());
        }

        if ((telecomIdentifiers & 0x20) == 0x20) {
          responseData.putString("imsi",
              deviceInfo.getImsi());
        }

        if ((telecomIdentifiers & 4) == 4) {
          responseData.putString("meid",
              deviceInfo.getMeid());
        }

        if ((telecomIdentifiers & 0x80) == 0x80) {
          responseData.putString("msisdn",
              deviceInfo.getMsisdn());
        }

        if ((telecomIdentifiers & 0x800) == 0x800) {
          responseData.putString("impi",
              deviceInfo.getImpi());
        }

        if ((telecomIdentifiers & 0x400) == 0x400) {
          responseData.putString("impu",
              deviceInfo.getImpu());
        }

        break;

      // Ids 0 to 4 and 6 to 8 each return a single identifier under a fixed key.
      case 0:
        responseData.putString("mdn",
            deviceInfo.getMdn());
        break;

      case 1:
        responseData
            .putString("msid", deviceInfo.getMsid());
        break;

      case 2:
        // Here deviceId is always the MEID, with no IMEI fallback, unlike the {deviceId} path
        // placeholder in handleApiRequest.
        responseData
                .putString("deviceId", deviceInfo.getMeid());
        break;

      case 3:
        responseData.putString("iccid",
            deviceInfo.getIccid());
        break;

      case 8:
        responseData.putString("carrierId",
            deviceInfo.getCarrierId());
        break;

      case 6:
        responseData.putString("gid1",
            deviceInfo.getGid1());
        break;

      case 7:
        responseData.putString("gid2",
            deviceInfo.getGid2());
        break;

      case 4:
        responseData.putString("imsi",
            deviceInfo.getImsi());
        break;

      // Any other id, including the -1 default for a missing key, gets "invalid_transaction_id".
      default:
        sendReply(callback, requestData,
            new ErrorCatalog.ErrorResponses.ErrorResponse().addError(10, "invalid_transaction_id").toString());
        return;
    }

    responseBody = SmfMessageRouter.bundleToJson(responseData);
    sendReply(callback, requestData, responseBody);
  }

  /**
   * Turns a failed HTTP exchange into the error JSON sent to the caller. A null response means a
   * connectivity failure. A body that parses as JSON and already contains errors is passed through
   * verbatim. Otherwise 403, 401 and 429 map to dedicated errors, -1 to "http_failure", and any
   * other status to an error carrying the code as text. Example: status 500 with an HTML body
   * gives an error whose text is "500".
   */
  private static void replyWithHttpResult(Messenger callback, Bundle requestData,
      HttpResponse responseData) {
    String error = null;
    if (responseData == null) {
      error = new ErrorCatalog.ErrorResponses.ErrorResponse().addError(9, "connectivity_failure").toString();
    } else {
      final String responseBody = responseData.body;

      if (!TextUtils.isEmpty(responseBody)) {
        try {
          JSONObject responseJson = new JSONObject(responseBody);
          if (ErrorCatalog.ErrorResponses.ErrorResponse.hasErrors(responseJson)) {
            error = responseBody;
          }
        } catch (JSONException jse) {
          // Do nothing.
        }
      }

      if (error == null) {if (responseData.statusCode == 403) {
          error = new ErrorCatalog.ErrorResponses.ErrorResponse().addError(5, "access_denied").toString();
        } else if (responseData.statusCode == 401) {
          error = new ErrorCatalog.ErrorResponses.ErrorResponse().addError(6, "invalid_token").toString();
        } else if (responseData.statusCode == 429) {
          // For 429 the three rate-limit response headers are copied into the error so the caller
          // can see the limit and reset values; a missing header is stored as whatever getHeader
          // returns for it.
          HashMap<String, String> extraInfo = new HashMap<String, String>();
          extraInfo.put("X-Rate-Limit-Limit",
              responseData.getHeader("X-Rate-Limit-Limit"));
          extraInfo.put("X-Rate-Limit-Remaining",
              responseData.getHeader("X-Rate-Limit-Remaining"));
          extraInfo.put("X-Rate-Limit-Reset",
              responseData.getHeader("X-Rate-Limit-Reset"));
          error = new ErrorCatalog.ErrorResponses.ErrorResponse()
              .addError(7, "rate_limit_reached", extraInfo).toString();
        } else if (responseData.statusCode == -1) {
          error = new ErrorCatalog.ErrorResponses.ErrorResponse().addError(9, "http_failure").toString();
        } else {
          error = new ErrorCatalog.ErrorResponses.ErrorResponse().addError(8,
              Integer.toString(responseData.statusCode)).toString();
        }
      }
    }

    sendReply(callback, requestData, error);
  }

  /**
   * Reads the current global proxy for a caller that owns the named calling package. Callers whose
   * UID passes isUidTrusted skip the server scope check. When the proxy is the locked one,
   * applyLockedProxyExclusions swaps in the exclusion list the locking caller supplied, hiding the
   * added service hosts. With no proxy, globalProxy is the string "{}".
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static void handleGlobalProxyGet(Context context, Messenger callback, Bundle requestData) {
    // Validate the calling package and signature.
    String trustedPackage = SignatureVerifier.getTrustedPackageName(context);
    final boolean trustedPackagePresent = !TextUtils.isEmpty(trustedPackage);
    final boolean trustedPackageIsCallingPackage =
        TextUtils.equals(trustedPackage, context.getPackageName());
    if (trustedPackagePresent && !trustedPackageIsCallingPackage) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "invalid_request_processor").toString());
      return;
    }

    // Get the caller's Linux UID.
    final int requestUid = requestData.getInt("smf_uid");
    requestData.remove("smf_uid");
    requestData.remove("smf_sdk_api_level");

    // Validate scopes.
    final String serializedAccessToken = requestData.getString("smf_oauth_token");
    requestData.remove("smf_oauth_token");
    AccessToken accessToken =
        AccessToken.fromJsonString(context, serializedAccessToken);
    // The check is short-circuited: a trusted UID never reaches checkAccess, so no server request
    // is made for it.
    if (!SignatureVerifier.isUidTrusted(context, requestUid) && checkAccess(context,
        callback, requestData, accessToken,
        "https://api.carrier.example/auth/modify_device_global_proxy")) {
      return;
    }

    // Validate the calling package name.
    String callingPackageName = requestData.getString("callingPackageName");
    // The package name supplied in the request must belong to the sending UID, so one app cannot
    // query under another app's name.
    if (!TextUtils.isEmpty(callingPackageName)
        && isCallingPackageOwnedByUid(context, requestUid, callingPackageName)) {
      JSONObject currentProxyJson = new JSONObject();
      ProxyInfo currentProxy = GlobalProxy.getCurrentProxy(context);
      if (currentProxy != null) {
        currentProxy = SmfMessageRouter.applyLockedProxyExclusions(context, currentProxy);
        try {
          currentProxyJson.put("proxyHost", currentProxy.getHost());
          currentProxyJson.put("proxyPort", currentProxy.getPort());
          currentProxyJson.put("proxyExclList", TextUtils.join(",", currentProxy.getExclusionList()));
        } catch (JSONException jse) {
          if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
            FirebaseCrash.report(jse);
          }
        }
      }

      Bundle response = new Bundle();
      // The proxy JSON is stored as a string inside the reply, so callers must parse the
      // globalProxy value a second time.
      response.putString("globalProxy", currentProxyJson.toString());
      sendReply(callback, requestData, SmfMessageRouter.bundleToJson(response));
      return;
    }

    sendReply(callback, requestData,
        new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "calling_package_error").toString());
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static void handleGlobalProxyReset(Context context, Messenger callback, Bundle requestData) {
    /**
     * Validation:
     * 1. No other package is the trusted request processor.
     * 2. Unless the UID is trusted or CDM, the calling package must belong to the UID, match the
     * locked package and have the same signature.
     * 3. The prior proxy is restored while the locked proxy is still active.
     */

    // Make sure there is no other request processor.
    final String trustedPackage = SignatureVerifier.getTrustedPackageName(context);
    final boolean trustedPackagePresent = !TextUtils.isEmpty(trustedPackage);
    final boolean trustedPackageIsCallingPackage =
        TextUtils.equals(trustedPackage, context.getPackageName());
    if (trustedPackagePresent && !trustedPackageIsCallingPackage) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "invalid_request_processor").toString());
      return;
    }

    // Get the caller's Linux UID.
    final int uid = requestData.getInt("smf_uid");
    PreferenceStore prefStore = PreferenceStore.getInstance(context);

    // CDM UIDs are treated like trusted ones here, so they may reset a proxy locked by any package
    // without the package and signature checks.
    final boolean uidIsTrusted =
        (SignatureVerifier.isUidTrusted(context, uid) || SignatureVerifier.isUidCdm(context, uid));
    if (!uidIsTrusted) {
      String callingPackage = requestData.getString("callingPackageName");
      if (TextUtils.isEmpty(callingPackage) || !isCallingPackageOwnedByUid(context, uid, callingPackage)) {
        sendReply(callback, requestData,
            new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "calling_package_error").toString());
        return;
      }

      // The calling package needs to match the locked package.
      if (!callingPackage.equals(prefStore.getLockPackage())) {
        sendReply(callback, requestData,
            new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "global_proxy_caller_mismatch").toString());
        return;
      }

      PackageManager pm = context.getPackageManager();
      try {
        Signature[] requestSignatures =
            pm.getPackageInfo(callingPackage, PackageManager.GET_SIGNATURES).signatures;
        // The caller must have exactly one signature, and its character form must equal the one
        // stored when the lock was taken, so a reinstalled app signed with a different key cannot
        // release the lock.
        if (requestSignatures.length != 1
            || !prefStore.getValue("con", "lock_package_signature").equals(
                    requestSignatures[0].toCharsString())) {
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "calling_package_signature_error").toString());
          return;
        }
      } catch (PackageManager.NameNotFoundException nnfe) {
        if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
          FirebaseCrash.report(nnfe);
        }
        sendReply(callback, requestData,
            new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "calling_package_signature_error").toString());
        return;
      }
    }

    // Nothing to reset if no package holds the global proxy.
    if (!prefStore.hasLockPackage()) {
      sendReply(callback, requestData, SmfMessageRouter.bundleToJson(null));
      return;
    }

    // Get relevant locked proxy info.
    JSONObject lockedPackageProxy = prefStore.getLockPackageProxy();
    String lockedHost = "";
    int lockedPort = 0;
    String lockedProxyExcl = null;
    if (lockedPackageProxy != null) {
      try {
        lockedHost = lockedPackageProxy.getString("lock_package_proxy_host");
        lockedPort = lockedPackageProxy.getInt("lock_package_proxy_port");
        lockedProxyExcl =
            lockedPackageProxy.optString("lock_package_proxy_excl_list");
      } catch (JSONException jse) {
        if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
          FirebaseCrash.report(jse);
        }
        // After a parse failure, lockedProxyExcl is null, which makes lockedProxyActive false
        // below, so the stored prior proxy is not restored.
        lockedPort = 0;
        lockedProxyExcl = null;
      }
    }

    // Compare the locked proxy and the currently set proxy.
    ProxyInfo proxy = GlobalProxy.getCurrentProxy(context);
    String currentHost = "";
    int currentPort = 0;
    String currentProxyExcl = null;
    if (proxy != null) {
      currentHost = proxy.getHost();
      currentPort = proxy.getPort();
      currentProxyExcl = TextUtils.join(",", proxy.getExclusionList());
    }
    // Host, port and the comma-joined exclusion list must all match. Example: locked "h:8080" with
    // list "a,b" and the same current proxy is active; if something else has since changed the
    // proxy, it is left alone and only the lock is released.
    final boolean lockedProxyActive = lockedHost.equals(currentHost) && lockedPort == currentPort
        && (lockedProxyExcl != null && lockedProxyExcl.equals(currentProxyExcl));

    // Only restore the prior proxy while the locked proxy is still active; otherwise the
    // lock is simply released.
    boolean resetSuccessful = true;
    if (lockedProxyActive) {
      JSONObject priorProxy = prefStore.getPrevProxy();
      String priorHost = "";
      int priorPort = 0;
      List<String> exclList = null;
      if (priorProxy != null && priorProxy.length() > 0) {
        try {
          priorHost = priorProxy.getString("prev_proxy_host");
          priorPort = priorProxy.getInt("prev_proxy_port");
          String priorProxyExcl = priorProxy.optString("prev_proxy_excl_list");
          if (!TextUtils.isEmpty(priorProxyExcl)) {
            // The pattern trims spaces around commas, so "a , b" becomes ["a", "b"].
            exclList = Arrays.asList(priorProxyExcl.split("\\s*,\\s*"));
          }
        } catch (JSONException jse) {
          if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
            FirebaseCrash.report(jse);
          }
        }
      }

      // With no stored prior proxy, an empty host and port 0 are passed to buildDirectProxy.
      if (exclList != null && exclList.size() > 0) {
        resetSuccessful =
            GlobalProxy.setProxy(context, ProxyInfo.buildDirectProxy(priorHost, priorPort, exclList));
      } else {
        resetSuccessful = GlobalProxy.setProxy(context, ProxyInfo.buildDirectProxy(priorHost, priorPort));
      }
    }

    // Stays true when the locked proxy was no longer active, so the lock is still cleared in that
    // case.
    if (resetSuccessful) {
      // Delete the entire "con" shared preference, then delete the file.
      PreferenceStore conStore = PreferenceStore.getInstance(context);
      // commit() writes synchronously; the preference file is deleted only after the clear
      // succeeds. Its path is built as the parent of the files directory, then
      // shared_prefs/con.xml.
      if (conStore.conPrefs.edit().clear().commit()) {
        String conName =
            conStore.context.getFilesDir().getParentFile().getAbsolutePath() + File.separator
                + "shared_prefs" + File.separator + "con.xml";
        new File(conName).delete();
      }
      sendReply(callback, requestData, SmfMessageRouter.bundleToJson(null));

    } else {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(2, "global_proxy_not_reset").toString());
    }
  }

  /**
   * Sets the global HTTP proxy if all prerequisites are met:
   * - No package holds the global proxy yet.
   * - The UID is trusted or the token has the proxy modification scope.
   * - The calling package belongs to the calling UID.
   * - The calling package has exactly one signature.
   * 
   * If the global proxy is set successfully, the previous proxy and the lock
   * information are stored and the service hosts are added to the exclusion list.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static void handleGlobalProxySet(Context context, Messenger callback, Bundle requestData) {
    // Make sure there is no other request processor.
    final String trustedPackage = SignatureVerifier.getTrustedPackageName(context);
    final boolean trustedPackagePresent = !TextUtils.isEmpty(trustedPackage);
    final boolean trustedPackageIsCallingPackage =
        TextUtils.equals(trustedPackage, context.getPackageName());
    if (trustedPackagePresent && !trustedPackageIsCallingPackage) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "invalid_request_processor").toString());
      return;
    }

    // Get the caller's Linux UID.
    final int uid = requestData.getInt("smf_uid");
    requestData.remove("smf_uid");
    requestData.remove("smf_sdk_api_level");

    // Validate scopes.
    final String serializedAccessToken = requestData.getString("smf_oauth_token");
    requestData.remove("smf_oauth_token");
    AccessToken accessToken =
        AccessToken.fromJsonString(context, serializedAccessToken);
    if (!SignatureVerifier.isUidTrusted(context, uid) && checkAccess(context, callback,
        requestData, accessToken, "https://api.carrier.example/auth/modify_device_global_proxy")) {
      return;
    }

    // 1. No other package may already hold the global proxy.
    PreferenceStore prefStore = PreferenceStore.getInstance(context);
    // Only one package may hold the global proxy at a time; a second caller must wait until the
    // holder resets it.
    if (prefStore.hasLockPackage()) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "global_proxy_already_set").toString());
      return;
    }

    // 2. The calling package needs to be present and using the expected signature.
    String callingPackage = requestData.getString("callingPackageName");
    if (TextUtils.isEmpty(callingPackage) || !isCallingPackageOwnedByUid(context, uid, callingPackage)) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "calling_package_error").toString());
      return;
    }

    PackageManager pm = context.getPackageManager();
    String signatureString = "";
    try {
      Signature[] requestSignatures =
          pm.getPackageInfo(callingPackage, PackageManager.GET_SIGNATURES).signatures;
      // More than one signature is treated the same as a missing package, through the
      // NameNotFoundException thrown here, and leads to the signature error reply.
      if (requestSignatures.length == 1) {
        signatureString = requestSignatures[0].toCharsString();
      } else {
        throw new PackageManager.NameNotFoundException();
      }
    } catch (PackageManager.NameNotFoundException nnfe) {
      if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
        FirebaseCrash.report(nnfe);
      }
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "calling_package_signature_error").toString());
      return;
    }

    // Get proxy information for info backup
    ProxyInfo proxy = GlobalProxy.getCurrentProxy(context);
    JSONObject newPrevProxy = new JSONObject();
    if (proxy != null) {
      try {
        newPrevProxy.put("prev_proxy_host", proxy.getHost());
        newPrevProxy.put("prev_proxy_port", proxy.getPort());
        newPrevProxy.put("prev_proxy_excl_list",
            TextUtils.join(",", proxy.getExclusionList()));
      } catch (JSONException jse) {
        if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
          FirebaseCrash.report(jse);
        }
      }
    }

    // 3. If the global proxy is set successfully, the previous proxy and exclusion list
    // needs to be stored.
    ProxyInfo newProxy = requestData.getParcelable("globalProxy");
    if (newProxy != null) {
      // The caller's own exclusion list is kept before the service hosts are added, so it can be
      // stored and later shown back by the get handler.
      String[] origExcl = newProxy.getExclusionList();
      ProxyInfo lockPkgProxy = SmfMessageRouter.withServiceExclusions(newProxy);

      // If the system refuses the proxy, nothing is written to the preferences and no lock is
      // taken.
      if (!GlobalProxy.setProxy(context, lockPkgProxy)) {
        sendReply(callback, requestData,
            new ErrorCatalog.ErrorResponses.ErrorResponse().addError(2, "global_proxy_set_error").toString());
        return;
      }

      JSONObject lockPkgProxyJson = new JSONObject();
      try {
        lockPkgProxyJson.put("lock_package_proxy_host", lockPkgProxy.getHost());
        lockPkgProxyJson.put("lock_package_proxy_port", lockPkgProxy.getPort());
        lockPkgProxyJson.put("lock_package_proxy_excl_list",
            TextUtils.join(",", lockPkgProxy.getExclusionList()));
      } catch (JSONException jse) {
        if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
          FirebaseCrash.report(jse);
        }
      }

      // Lock state is written only after the proxy has been applied. It records the owning
      // package, its signature, whether the UID is CDM (as "true" or "false"), the previous proxy,
      // and the proxy actually set.
      prefStore.putValue("con", "lock_package",
          callingPackage);
      prefStore.putValue("con", "lock_package_signature",
          signatureString);
      prefStore.putValue("con", "lock_package_state",
          Boolean.toString(SignatureVerifier.isUidCdm(context, uid)));
      prefStore.putValue("con", "prev_proxy",
          newPrevProxy.toString());
      prefStore.putValue("con", "lock_package_proxy",
          lockPkgProxyJson.toString());

      // The caller's list is stored only when non-empty; without it, applyLockedProxyExclusions
      // returns an empty list for the locked proxy.
      if (origExcl.length > 0) {
        prefStore.putValue("con",
            "orig_exclusion_list", TextUtils.join(",", origExcl));
      }

    } else {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(3, "globalProxy").toString());
      return;
    }

    sendReply(callback, requestData, SmfMessageRouter.bundleToJson(null));
  }

  /**
   * Compares the name against the packages the package manager reports for the UID; a UID with no
   * packages gives null and therefore false. Matching is exact and case-sensitive.
   */
  private static boolean isCallingPackageOwnedByUid(Context context, final int uid, String packageName) {
    PackageManager pm = context.getPackageManager();
    final String[] uidPackageNames = pm.getPackagesForUid(uid);
    if (uidPackageNames == null) {
      return false;
    }

    boolean packageNameFound = false;
    for (String currentPackageName : uidPackageNames) {
      if (TextUtils.equals(packageName, currentPackageName)) {
        packageNameFound = true;
        break;
      }
    }

    return packageNameFound;
  }

  /**
   * Returns a proxy with every service host appended to the exclusion list. A proxy with an empty
   * host is returned unchanged. The list is copied into an ArrayList because Arrays.asList gives a
   * fixed-size list. Example: a caller list of two entries, one of which equals a service host
   * apart from case, gives 2 + 7 = 9 entries.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static ProxyInfo withServiceExclusions(final ProxyInfo proxy) {
    if (TextUtils.isEmpty(proxy.getHost())) {
      return proxy;
    }

    // Add the service host exclusions.
    String[] exclusions = proxy.getExclusionList();
    List<String> exclList = null;
    if (exclusions != null && exclusions.length > 0) {
      exclList = new ArrayList<String>(Arrays.asList(exclusions));
    } else {
      exclList = new ArrayList<String>();
    }

    boolean present = false;
    for (String currentHost : SmfMessageRouter.serviceHosts) {
      present = false;
      for (int i = 0; i < exclList.size(); i++) {
        if (currentHost.equalsIgnoreCase(exclList.get(i))) {
          present = true;
          break;
        }
      }

      if (!present) {
        exclList.add(currentHost);
      }
    }

    return ProxyInfo.buildDirectProxy(proxy.getHost(), proxy.getPort(), exclList);
  }

  /**
   * Replaces the exclusion list of the locked proxy with the original exclusion list.
   * 
   * @param context {@link Context}
   * @param proxy {@link ProxyInfo} to process based on locked host and port.
   * @return Proxy with the original exclusion list if it matches the locked proxy, otherwise the given proxy.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static ProxyInfo applyLockedProxyExclusions(Context context, final ProxyInfo proxy) {
    PreferenceStore prefStore = PreferenceStore.getInstance(context);

    // Get relevant locked proxy info.
    JSONObject lockedPackageProxy = prefStore.getLockPackageProxy();
    String lockedHost = "";
    int lockedPort = 0;
    String lockedProxyExcl = null;
    if (lockedPackageProxy != null) {
      try {
        lockedHost = lockedPackageProxy.getString("lock_package_proxy_host");
        lockedPort = lockedPackageProxy.getInt("lock_package_proxy_port");
        lockedProxyExcl =
            lockedPackageProxy.optString("lock_package_proxy_excl_list");
      } catch (JSONException jse) {
        if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
          FirebaseCrash.report(jse);
        }
      }
    }

    final boolean lockedHostsMatch = lockedHost.equals(proxy.getHost());
    final boolean lockedPortsMatch = lockedPort == proxy.getPort();
    final boolean lockedExclsMatch =
        lockedProxyExcl != null && lockedProxyExcl.equals(TextUtils.join(",", proxy.getExclusionList()));
    // A match also needs a non-empty exclusion list. The returned list comes from the stored
    // caller list and is empty when none was stored, so the service hosts added at lock time never
    // appear in it.
    if (lockedHostsMatch && lockedPortsMatch && lockedExclsMatch && proxy.getExclusionList() != null
        && proxy.getExclusionList().length > 0) {
      List<String> exclList = new ArrayList<String>();

      String origExclList = prefStore.getValue("con", "orig_exclusion_list");
      if (!TextUtils.isEmpty(origExclList)) {
        // The same trimming split used in reset; the fixed-size list is fine because it is only
        // passed on, never changed.
        exclList = Arrays.asList(origExclList.split("\\s*,\\s*"));
      }

      return ProxyInfo.buildDirectProxy(proxy.getHost(), proxy.getPort(), exclList);

    } else {
      return proxy;
    }
  }

  /**
   * Stores the event handler component for the requested event names.
   */
  private static void handlePushRegistration(Context context, Messenger callback, Bundle requestData) {
    // Make sure there is no other request processor and that messaging is ready.
    final String trustedPackage = SignatureVerifier.getTrustedPackageName(context);
    final boolean trustedPackagePresent = !TextUtils.isEmpty(trustedPackage);
    final boolean trustedPackageIsCallingPackage =
        TextUtils.equals(trustedPackage, context.getPackageName());
    // With a trusted processor present, only that package may register. With none present,
    // messaging must also report ready, or the same processor error is returned.
    if (trustedPackagePresent && !trustedPackageIsCallingPackage) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "invalid_request_processor").toString());
      return;

    } else if (!trustedPackagePresent
        && !SignatureVerifier.isMessagingReady(context, true)) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "invalid_request_processor").toString());
      return;
    }

    // Get the caller's Linux UID.
    final int uid = requestData.getInt("smf_uid");
    requestData.remove("smf_uid");
    requestData.remove("smf_sdk_api_level");

    // Validate scopes.
    final String serializedAccessToken = requestData.getString("smf_oauth_token");
    requestData.remove("smf_oauth_token");
    AccessToken accessToken =
        AccessToken.fromJsonString(context, serializedAccessToken);
    // Trusted UIDs skip the server check; all other callers need the "access_push_services" scope.
    if (!SignatureVerifier.isUidTrusted(context, uid) && checkAccess(context, callback, requestData, accessToken, "access_push_services")) {
      return;
    }

    final ComponentName eventComponent =
        requestData.getParcelable("smf_event_handler");
    final List<String> eventNames =
        requestData.getStringArrayList("smf_event_names");
    // When both are missing, the error names only the handler.
    if (eventComponent == null || eventNames == null || eventNames.isEmpty()) {
      sendReply(callback, requestData, new ErrorCatalog.ErrorResponses.ErrorResponse().addError(
          3,
          eventComponent == null ? "smf_event_handler"
              : "smf_event_names").toString());
      return;
    }

    // Make sure the component has a broadcast receiver for the event action.
    PackageManager pm = context.getPackageManager();
    // The explicit component must declare a receiver for the push RECEIVE action, or events could
    // never be delivered to it.
    Intent receiverIntent = new Intent("com.evdaro.ms.smf.action.RECEIVE");
    receiverIntent.setComponent(eventComponent);
    List<ResolveInfo> receivers = pm.queryBroadcastReceivers(receiverIntent, 0);
    if (receivers == null || receivers.size() <= 0) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "component_missing_intent_filter").toString());
      return;
    }

    // Store the component for the event names.
    PushEventStore eventStore = PushEventStore.getInstance(context);
    // The returned state value is passed unchanged to the registration service below; only the
    // value 2 stops the request with "internal_error".
    int eventStateChange = eventStore.registerComponents(eventNames, eventComponent);

    // Stop here if the event store did not accept the registration.
    if (eventStateChange == 2) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(2, "internal_error").toString());
      return;
    }

    // Report the new event state to the registration service.
    try {
      // Queued through the JobIntentService when that class can be loaded, with a plain
      // startService fallback, the same pattern as the constructor.
      Intent intent = new Intent(context, FcmRegisterJobIntentService.class);
      intent.setAction("com.evdaro.ms.smf.action.QUV_REPORT");
      intent.putExtra("smf_event_state_changed", eventStateChange);
      FcmRegisterJobIntentService.enqueueRegistration(context, intent);
    } catch (NoClassDefFoundError e) {
      Intent serviceIntent = new Intent(context, FcmRegisterService.class);
      serviceIntent.setAction("com.evdaro.ms.smf.action.QUV_REPORT");
      serviceIntent.putExtra("smf_event_state_changed", eventStateChange);
      context.startService(serviceIntent);
    }

    // Respond with success.
    sendReply(callback, requestData, SmfMessageRouter.bundleToJson(null));
  }

  /**
   * Reply to SMF client with a result.
   * 
   * @param callback A Messenger object from the requestor.
   * @param originalRequest The original request data, or null.
   * @param responseBody The response body sent to the requestor.
   */
  private static void sendReply(final Messenger callback, Bundle originalRequest, String responseBody) {
    final Message reply = Message.obtain();
    // Every reply uses what 10000, whatever the request category was.
    reply.what = 10000;
    final Bundle responseData = new Bundle();
    // The request Bundle is returned to the caller with whatever keys the handler left in it,
    // under "smf_original_request".
    if (originalRequest != null) {
      responseData.putBundle("smf_original_request", originalRequest);
    }
    responseData.putString("smf_response_body", responseBody);
    reply.setData(responseData);
    try {
      // A RemoteException here means the requesting process is gone, and the reply is discarded.
      callback.send(reply);
    } catch (RemoteException e) {
      // The requestor is gone; nothing to do.
    }
  }

  /**
   * Returns true for reserved keys that are internal to SMF requests.
   * 
   * @param key The key from inbound request.
   * @return true if the key is reserved and must not be forwarded as a parameter.
   */
  private static boolean isReservedKey(String key) {
    // Null or empty keys are never treated as reserved; they are dropped by the emptiness checks
    // in the loops instead. Example: "smf_oauth_grant_type" is reserved through its prefix, while
    // "scope" is forwarded.
    return TextUtils.equals(key, "smf_unique_id")
        || TextUtils.equals(key, "smf_uid")
        || TextUtils.equals(key, "smf_sdk_api_level")
        || TextUtils.equals(key, "smf_transaction_id")
        || TextUtils.equals(key, "smf_api_endpoint")
        || TextUtils.equals(key, "smf_request_method")
        || TextUtils.equals(key, "smf_request_body")
        || TextUtils.equals(key, "smf_request_body_type")
        || TextUtils.equals(key, "smf_tracking_id")
        || (!TextUtils.isEmpty(key) && key.startsWith("smf_oauth_"));
  }

  /**
   * Make sure this token has the required scope by asking the server.
   * 
   * @param context A Context from the calling component.
   * @param callback A Messenger which is able to send error information back to the caller.
   * @param requestData The request information. Errors will be sent to the caller using the replyTo key.
   * @param token The token to validate.
   * @param scope The required scope.
   * @return True if the request was denied and an error was sent to the caller.
   */
  private static boolean checkAccess(Context context, Messenger callback, Bundle requestData,
      AccessToken token, String scope) {
    // An empty scope is denied with "missing_parameter" before any server call; otherwise the
    // single scope goes through validateScopes.
    if (TextUtils.isEmpty(scope)) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(9, "missing_parameter").toString());
      return true;
    }
    return validateScopes(context, callback, requestData, token, Collections.singletonList(scope));
  }

  /**
   * Make sure this token has at least one of the specified scopes by asking the server.
   * 
   * @param context A Context from the calling component.
   * @param callback A Messenger which is able to send error information back to the caller.
   * @param requestData The request information. Errors will be sent to the caller using the replyTo key.
   * @param token The token to validate against the specified scopes.
   * @param scopes The list of scopes to validate.
   * @return True if the request was denied and an error was sent to the caller.
   */
  private static boolean validateScopes(Context context, Messenger callback, Bundle requestData,
      AccessToken token, List<String> scopes) {
    boolean deny = false;
    // A token that could not be parsed arrives here as null and is denied without contacting the
    // server.
    if (token == null || scopes.isEmpty()) {
      sendReply(callback, requestData,
          new ErrorCatalog.ErrorResponses.ErrorResponse().addError(1, "invalid_token").toString());
      deny = true;

    } else {
      PreferenceStore prefStore = PreferenceStore.getInstance(context);
      StringBuilder pathBuilder = new StringBuilder(prefStore.getServerUrl());
      pathBuilder.append(prefStore.getQuvPath());
      pathBuilder.append("/smf/1.0/validate");

      final HttpRequest request = new HttpRequest(context, pathBuilder.toString())
          .addHeader("x-spr-date", HttpRequest.dateFormat.format(new Date()))
          .setMethod("GET");

      try {
        // The scopes are sent as one comma-separated query value, and the server decides on all of
        // them in a single call.
        request.addParam("scope", TextUtils.join(",", scopes));
      } catch (Exception e) {
        if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
          FirebaseCrash.report(e);
        }
      }

      // Added after the scope parameter so the signature covers the complete request, the same
      // ordering handleApiRequest follows.
      request.addHeader("Authorization",
          AuthorizationHeaderBuilder.buildAuthorizationHeader(token, request));

      final HttpResponse responseData = request.execute();
      if (responseData == null) {
        sendReply(callback, requestData,
            new ErrorCatalog.ErrorResponses.ErrorResponse().addError(9, "connectivity_failure").toString());
        deny = true;

      } else if (!responseData.isSuccessful()) {
        replyWithHttpResult(callback, requestData, responseData);
        deny = true;

      } else {
        // The response is successful, but make sure the scope verification was successful.
        String result = responseData.body;
        boolean processRequest = false;
        try {
          JSONObject responseBody = new JSONObject(result);
          if (ErrorCatalog.ErrorResponses.ErrorResponse.hasErrors(responseBody)) {
            sendReply(callback, requestData,
                new ErrorCatalog.ErrorResponses.ErrorResponse().addError(2, "validation_check_failed").toString());
            deny = true;

          } else {
            // The request is allowed if any entry in "results" is true. Example: scopes [a, b]
            // with results [false, true] is allowed. An empty array denies, with an error listing
            // the scopes, and a missing "results" key ends in "validation_check_failed".
            JSONArray resultsArray = responseBody.getJSONArray("results");
            for (int i = 0; i < resultsArray.length(); i++) {
              processRequest |= resultsArray.getBoolean(i);
            }

            if (!processRequest) {
              sendReply(callback, requestData, new ErrorCatalog.ErrorResponses.ErrorResponse().addError(
                  5, TextUtils.join(",", scopes)).toString());
              deny = true;
            }
          }

        } catch (JSONException jse) {
          if (SignatureVerifier.isUidTrusted(context, android.os.Process.myUid())) {
            FirebaseCrash.report(jse);
          }
          sendReply(callback, requestData,
              new ErrorCatalog.ErrorResponses.ErrorResponse().addError(2, "validation_check_failed").toString());
          deny = true;
        }
      }
    }

    // Note: This returns false to indicate success. It is looking for the deny flag in particular.
    return deny;
  }

  /**
   * Inner, non-static handler so it can call the enclosing router's dispatch() on the looper
   * thread.
   */
  private final class MessageHandler extends Handler {

    MessageHandler(Looper looper) {
      super(looper);
    }

    @Override
    public final void handleMessage(Message message) {
      // Lowers the priority of the dispatch thread itself; the pooled worker threads keep their
      // own priority.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      dispatch(message);
    }
  }

}
