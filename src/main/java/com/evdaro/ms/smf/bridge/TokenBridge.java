/*
 * Lets JavaScript in a WebView request a client-credentials access token and read subscriber
 * details. Unlike the other bridges, the public methods store the callback name in a bridge field
 * that each task copies at construction. The credentials or the account JSON travel as task
 * parameters and are used on the worker thread. The token task configures the bridge's one
 * OAuthTokenClient and returns the token as JSON, and the subscriber task parses the account
 * itself and asks SubscriberManager. Results reach the named JavaScript function on the main
 * thread as a single-quoted string, with null on failure.
 */
package com.evdaro.ms.smf.bridge;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Process;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.OAuthTokenClient;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.subscriber.SubscriberManager;
import com.evdaro.ms.smf.subscriber.Subscriber;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

/**
 * Provides access to tokens and subscriber details.
 */
public class TokenBridge
{
    private static final String TAG = "SMF-" + TokenBridge.class.getSimpleName();

    private final Context context;
    private final OAuthTokenClient tokenClient;
    private final SubscriberManager subscriberManager;
    private final WebView webView;
    private String callbackName;

    /**
     * Instantiates a new TokenBridge.
     *
     * @param context Application context.
     * @param webView The WebView instance associated with the bridge.
     */
    public TokenBridge(Context context, WebView webView)
    {
        this.context = context;
        this.tokenClient = new OAuthTokenClient(this.context, false);
        this.subscriberManager = SubscriberManager.getInstance(this.context);
        this.webView = webView;
    }

    @JavascriptInterface
    public void getToken(String clientId, String clientSecret, String callbackName)
    {
        // Set before the task is built so the task's callbackName initializer picks up this call's
        // value.
        this.callbackName = callbackName;
        new TokenTask().execute(clientId, clientSecret);
    }

    @JavascriptInterface
    public void getSubscriberInfo(String accountJson, String callbackName)
    {
        this.callbackName = callbackName;
        // The raw account JSON is passed on and parsed on the worker thread, not here.
        new SubscriberInfoTask().execute(accountJson);
    }

    /**
     * Escapes a value so it can be passed as a single-quoted JavaScript string literal.
     */
    private static String escapeForJs(String value)
    {
        if (value == null)
        {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private final class TokenTask extends AsyncTask<String, Void, String>
    {
        // Taken when the call queues the task, so a later call's callback doesn't reach it.
        final String callbackName = TokenBridge.this.callbackName;

        private String fetchToken(String... strings)
        {
            // The client is one instance for the whole bridge, so each task writes its credentials
            // into it just before requesting; strings[0] is the client id and strings[1] the
            // secret, matching getToken's execute order.
            tokenClient.setClientId(strings[0]);
            tokenClient.setClientSecret(strings[1]);
            try
            {
                AccessToken account = tokenClient.requestClientCredentialsToken();
                if (account != null)
                {
                    // The token goes back to JavaScript as its JSON string form.
                    return account.toJsonString();
                }
                else
                {
                    return null;
                }
            }
            catch (Exception e)
            {
                if (SignatureVerifier.isUidTrusted(context, Process.myUid()))
                {
                    FirebaseCrash.report(e);
                }
                return null;
            }
        }

        @Override
        protected final String doInBackground(String... strings)
        {
            return fetchToken(strings);
        }

        @Override
        protected final void onPostExecute(String result)
        {
            // Runs on the main thread; the escaping keeps a token JSON containing quotes or
            // backslashes inside the single-quoted literal.
            webView.loadUrl("javascript:" + callbackName + "('" + escapeForJs(result) + "');");
        }
    }

    private final class SubscriberInfoTask extends AsyncTask<String, Void, String>
    {
        /**
         * Copied while getSubscriberInfo constructs the task, right after that call set the field.
         */
        final String callbackName = TokenBridge.this.callbackName;

        private String fetchSubscriberInfo(String... strings)
        {
            AccessToken account = AccessToken.fromJsonString(context, strings[0]);

            // A null account from parsing returns null without calling SubscriberManager.
            if (null == account)
            {
                return null;
            }

            try
            {
                Subscriber subscriber = subscriberManager.getSubscriber(account);
                if (null != subscriber)
                {
                    // JavaScript receives the subscriber's toString text.
                    return subscriber.toString();
                }
                return null;
            }
            catch (Exception e)
            {
                if (SignatureVerifier.isUidTrusted(context, Process.myUid()))
                {
                    FirebaseCrash.report(e);
                }
                return null;
            }
        }

        @Override
        protected final String doInBackground(String... strings)
        {
            return fetchSubscriberInfo(strings);
        }

        @Override
        protected final void onPostExecute(String result)
        {
            // Both a missing subscriber and a failure arrive as 'null'.
            webView.loadUrl("javascript:" + callbackName + "('" + escapeForJs(result) + "');");
        }
    }

}
