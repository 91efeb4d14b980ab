/*
 * Exposes telecom identifiers to JavaScript in a WebView: the values of getCarrierId, getGid1 and
 * getGid2, and an identifier set for one subscriber id. Each public method parses the account JSON
 * into the shared account field and then constructs an AsyncTask that copies it, so the field must
 * be set first. The task queries IdentifierProvider on a worker thread and, on the main thread,
 * calls the named JavaScript function with the escaped result in single quotes. Errors are
 * reported through FirebaseCrash under a SignatureVerifier check and come back as null.
 */
package com.evdaro.ms.smf.bridge;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Process;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.core.IdentifierProvider;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

/**
 * Provides access to telecom details.
 */
public class TelecomBridge
{
    private static final String TAG = "SMF-" + TelecomBridge.class.getSimpleName();

    private final Context context;
    private final IdentifierProvider service;
    private AccessToken account;
    private final WebView webView;

    /**
     * Instantiates a new TelecomBridge.
     *
     * @param context Application context.
     * @param webView The WebView instance associated with the bridge.
     */
    public TelecomBridge(Context context, WebView webView)
    {
        this.context = context;
        this.service = IdentifierProvider.getInstance(this.context);
        this.webView = webView;
    }

    @JavascriptInterface
    public void getCarrierId(String accountJson, String callbackName)
    {
        account = AccessToken.fromJsonString(context, accountJson);
        // Only the callback goes to the task, read as strings[0]; getGid1 and getGid2 follow the
        // same pattern.
        new CarrierIdTask().execute(callbackName);
    }

    @JavascriptInterface
    public void getGid1(String accountJson, String callbackName)
    {
        account = AccessToken.fromJsonString(context, accountJson);
        new Gid1Task().execute(callbackName);
    }

    @JavascriptInterface
    public void getGid2(String accountJson, String callbackName)
    {
        account = AccessToken.fromJsonString(context, accountJson);
        new Gid2Task().execute(callbackName);
    }

    @JavascriptInterface
    public void getTelecomIdentifiers(String accountJson, int subscriberId, String callbackName)
    {
        this.account = AccessToken.fromJsonString(context, accountJson);
        // The AsyncTask takes String parameters, so the int travels as text and
        // fetchTelecomIdentifiers parses it back: 42 is sent as "42" and parsed to 42, and
        // String.valueOf always yields text that Integer.parseInt accepts.
        new TelecomIdentifiersTask().execute(String.valueOf(subscriberId), callbackName);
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
        // Backslashes go first so the backslash added before a quote is not itself doubled; a null
        // value passes through and is later concatenated as the text null.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private final class TelecomIdentifiersTask extends AsyncTask<String, Void, String>
    {
        String callbackName;
        // Taken when the call queues the task, so a later call's account doesn't reach it.
        final AccessToken account = TelecomBridge.this.account;

        private String fetchTelecomIdentifiers(String... strings)
        {
            try
            {
                // The callback name is read before parsing, so it is already set if parseInt or
                // the query throws, and the callback still fires with null.
                this.callbackName = strings[1];
                int subscriberId = Integer.parseInt(strings[0]);
                // If getTelecomIdentifiers throws, or returns something whose toJson fails, the
                // exception is caught below and the callback gets 'null'.
                return service.getTelecomIdentifiers(account, subscriberId).toJson().toString();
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
            return fetchTelecomIdentifiers(strings);
        }

        @Override
        protected final void onPostExecute(String result)
        {
            // Runs on the main thread once doInBackground has returned; for result ab'c and
            // callback cb it loads javascript:cb('ab\'c');
            webView.loadUrl("javascript:" + callbackName + "('" + escapeForJs(result) + "');");
        }
    }

    private final class Gid2Task extends AsyncTask<String, Void, String>
    {
        String callbackName;
        /**
         * Copied while getGid2 constructs the task, after that call has set the bridge field.
         */
        final AccessToken account = TelecomBridge.this.account;

        private String fetchGid2(String... strings)
        {
            try
            {
                // Assigned inside the try before the query, so it is set even when getGid2 throws.
                this.callbackName = strings[0];
                // The provider's String is returned as is; a null from it reaches JavaScript as
                // 'null'.
                return service.getGid2(account);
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
            return fetchGid2(strings);
        }

        @Override
        protected final void onPostExecute(String result)
        {
            webView.loadUrl("javascript:" + callbackName + "('" + escapeForJs(result) + "');");
        }
    }

    private final class Gid1Task extends AsyncTask<String, Void, String>
    {
        String callbackName;
        /**
         * Copied while getGid1 constructs the task.
         */
        final AccessToken account = TelecomBridge.this.account;

        private String fetchGid1(String... strings)
        {
            try
            {
                this.callbackName = strings[0];
                // Returned unchanged; onPostExecute does the escaping.
                return service.getGid1(account);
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
            return fetchGid1(strings);
        }

        @Override
        protected final void onPostExecute(String result)
        {
            webView.loadUrl("javascript:" + callbackName + "('" + escapeForJs(result) + "');");
        }
    }

    private final class CarrierIdTask extends AsyncTask<String, Void, String>
    {
        String callbackName;
        /**
         * Copied while getCarrierId constructs the task.
         */
        final AccessToken account = TelecomBridge.this.account;

        private String fetchCarrierId(String... strings)
        {
            try
            {
                this.callbackName = strings[0];
                // Returned unchanged; a null or a caught failure both reach JavaScript as 'null'.
                return service.getCarrierId(account);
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
            return fetchCarrierId(strings);
        }

        @Override
        protected final void onPostExecute(String result)
        {
            webView.loadUrl("javascript:" + callbackName + "('" + escapeForJs(result) + "');");
        }
    }
}
