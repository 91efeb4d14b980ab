/*
 * Exposes account lookups to JavaScript running in a WebView. Each call parses the caller's
 * account JSON into the account field and then queues an AsyncTask that copies that account. The
 * task runs the AccountManager query on a worker thread. Back on the main thread, it calls the
 * named JavaScript function with the result as one single-quoted string. A failed query yields
 * null, which reaches JavaScript as the text 'null', and escapeForJs keeps any other result inside
 * its literal.
 */
package com.evdaro.ms.smf.bridge;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Process;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.account.AccountManager;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

/**
 * Provides access to account details.
 */
public class AccountBridge
{
    private static final String TAG = "SMF-" + AccountBridge.class.getSimpleName();

    private final Context context;
    private final AccountManager accountManager;
    private AccessToken account;
    private final WebView webView;

    /**
     * Instantiates a new AccountBridge.
     *
     * @param context Application context.
     * @param webView The WebView instance associated with the bridge.
     */
    public AccountBridge(Context context, WebView webView)
    {
        this.context = context;
        this.accountManager = AccountManager.getInstance(this.context);
        this.webView = webView;
    }

    @JavascriptInterface
    public void getAccountSubscribers(String accountJson, String accountId, String callbackName)
    {
        // The field must be set before the task is constructed, because the task's account field
        // copies it during new; the parsed value is passed on unchecked, null included.
        this.account = AccessToken.fromJsonString(this.context, accountJson);
        // Argument order is fixed: the task reads accountId as strings[0] and callbackName as
        // strings[1].
        new AccountSubscribersTask().execute(accountId, callbackName);
    }

    @JavascriptInterface
    public void getAccounts(String accountJson, String callbackName)
    {
        this.account = AccessToken.fromJsonString(this.context, accountJson);
        // Only the callback name goes to the task, which reads it as strings[0].
        new AccountsTask().execute(callbackName);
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
        // Backslashes are doubled first; if quotes were escaped first, the backslash added before
        // each quote would then be doubled too and end the literal. Example: a'b\c becomes
        // a\'b\\c. Line breaks become \n and \r so the literal stays on one line.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private final class AccountSubscribersTask extends AsyncTask<String, Void, String>
    {
        String callbackName;
        // Taken when the call queues the task, so a later call's account doesn't reach it.
        final AccessToken account = AccountBridge.this.account;

        private String fetchAccountSubscribers(String... strings)
        {
            // Set on the worker thread; AsyncTask calls onPostExecute only after doInBackground
            // returns, so the field is filled when it is read there.
            this.callbackName = strings[1];

            try
            {
                String accountID = strings[0];
                return accountManager.getSubscribers(account, accountID).toString();
            }
            catch (Exception e)
            {
                // The exception is reported only when SignatureVerifier.isUidTrusted holds for
                // this process's uid; either way the task returns null and the callback still
                // runs.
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
            return fetchAccountSubscribers(strings);
        }

        @Override
        protected final void onPostExecute(String result)
        {
            // Runs on the main thread, where WebView calls belong, and loads
            // callbackName('result'); callbackName is inserted without escaping, so it is taken as
            // JavaScript source as given.
            webView.loadUrl("javascript:" + callbackName + "('" + escapeForJs(result) + "');");
        }
    }

    private final class AccountsTask extends AsyncTask<String, Void, String>
    {
        String callbackName;
        /**
         * Copied in the constructor, which runs inside getAccounts right after that call has set
         * the bridge field.
         */
        final AccessToken account = AccountBridge.this.account;

        private String fetchAccounts(String... strings)
        {
            this.callbackName = strings[0];

            try
            {
                return accountManager.getAccounts(account).toString();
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
            return fetchAccounts(strings);
        }

        @Override
        protected final void onPostExecute(String result)
        {
            webView.loadUrl("javascript:" + callbackName + "('" + escapeForJs(result) + "');");
        }
    }
}
