/*
 * Exposes subscriber option queries and changes to JavaScript in a WebView: subscriber info,
 * available options with or without a filter, adding an option and a device swap. Every public
 * method stores the parsed account JSON in the shared account field and then constructs an
 * AsyncTask whose own account field copies that value, so set-then-construct order matters. Each
 * task calls SubscriberManager on a worker thread and passes the result to the named JavaScript
 * function on the main thread as one single-quoted string. Failures are reported through
 * FirebaseCrash under a SignatureVerifier check and become null, or false for the device swap.
 */
package com.evdaro.ms.smf.bridge;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Process;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.subscriber.SocOrder;
import com.evdaro.ms.smf.subscriber.Subscriber;
import com.evdaro.ms.smf.subscriber.SubscriberManager;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

/**
 * Provides access to subscriber options.
 */
public class OptionsBridge
{
    private static final String TAG = "SMF-" + OptionsBridge.class.getSimpleName();

    private final Context context;
    private final SubscriberManager service;
    private AccessToken account;
    private final WebView webView;

    /**
     * Instantiates a new OptionsBridge.
     *
     * @param context Application context.
     * @param webView The WebView instance associated with the bridge.
     */
    public OptionsBridge(Context context, WebView webView)
    {
        this.context = context;
        this.service = SubscriberManager.getInstance(this.context);
        this.webView = webView;
    }

    @JavascriptInterface
    public void getSubscriberInfo(String accountJson, String callbackName)
    {
        account = AccessToken.fromJsonString(context, accountJson);
        new OptionsSubscriberInfoTask().execute(callbackName);
    }

    @JavascriptInterface
    public void getAvailableOptions(String accountJson, String callbackName)
    {
        account = AccessToken.fromJsonString(context, accountJson);
        // The two-argument form sends one task parameter, which fetchOptions takes as the callback
        // name and answers with all subscriber options.
        new AvailableOptionsTask().execute(callbackName);
    }

    /**
     * The bridge tells the overloads apart by argument count, so a three-argument JavaScript call
     * lands here and sends two task parameters.
     */
    @JavascriptInterface
    public void getAvailableOptions(String accountJson, String stateCode, String callbackName)
    {
        account = AccessToken.fromJsonString(context, accountJson);
        new AvailableOptionsTask().execute(stateCode, callbackName);
    }

    @JavascriptInterface
    public void addOption(String accountJson, String soid, String callbackName)
    {
        account = AccessToken.fromJsonString(context, accountJson);
        // The task reads soid as strings[0] and the callback as strings[1].
        new AddOptionTask().execute(soid, callbackName);
    }

    @JavascriptInterface
    public void performDeviceSwap(String accountJson, String meid, String callbackName)
    {
        account = AccessToken.fromJsonString(context, accountJson);
        // The task reads meid as strings[0] and the callback as strings[1].
        new DeviceSwapTask().execute(meid, callbackName);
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
        // Order matters: backslashes must be doubled before quotes gain their backslash. Example:
        // it's becomes it\'s and C:\x becomes C:\\x; a null value comes back as null.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private final class OptionsSubscriberInfoTask extends AsyncTask<String, Void, String>
    {
        String callbackName;
        // Taken when the call queues the task, so a later call's account doesn't reach it.
        final AccessToken account = OptionsBridge.this.account;

        private String fetchSubscriberInfo(String... strings)
        {
            this.callbackName = strings[0];

            try
            {
                Subscriber subscriber = service.getSubscriber(account);
                // A null subscriber returns null, which the callback receives as the text 'null',
                // the same as after an exception.
                if (null != subscriber)
                {
                    return subscriber.toJson().toString();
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
            return fetchSubscriberInfo(strings);
        }

        @Override
        protected final void onPostExecute(String result)
        {
            webView.loadUrl("javascript:" + callbackName + "('" + escapeForJs(result) + "');");
        }
    }

    private final class AvailableOptionsTask extends AsyncTask<String, Void, String>
    {
        String callbackName;
        /**
         * Copied at construction in either getAvailableOptions overload, right after the overload
         * has set the bridge field.
         */
        final AccessToken account = OptionsBridge.this.account;

        private String fetchOptions(String... strings)
        {
            try
            {
                // The parameter count chooses the query: execute("S1", "cb") gives length 2, so
                // options are filtered by S1 and reported to cb; execute("cb") gives length 1 and
                // lists all subscriber options.
                if (strings.length == 2)
                {
                    this.callbackName = strings[1];
                    return service.getOptionsByFilter(account, strings[0]).toString();
                }
                else
                {
                    this.callbackName = strings[0];
                    return service.getSubscriberOptions(account).toString();
                }
            }
            catch (Exception e)
            {
                // Here callbackName may still be unset if reading strings failed, since it is
                // assigned inside the try.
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
            return fetchOptions(strings);
        }

        @Override
        protected final void onPostExecute(String result)
        {
            webView.loadUrl("javascript:" + callbackName + "('" + escapeForJs(result) + "');");
        }
    }

    private final class AddOptionTask extends AsyncTask<String, Void, String>
    {
        String callbackName;
        /**
         * Like the other tasks, the account is copied when addOption constructs the task, before
         * execute queues it.
         */
        final AccessToken account = OptionsBridge.this.account;

        private String addSubscriberOption(String... strings)
        {
            this.callbackName = strings[1];

            try
            {
                SocOrder socOrder = service.addSoc(account, strings[0]);
                // A null order returns an empty string, so JavaScript can tell it from a failure:
                // the callback gets '' here but 'null' after an exception.
                if (null != socOrder)
                {
                    return socOrder.toJson().toString();
                }
                else
                {
                    return "";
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
            return addSubscriberOption(strings);
        }

        @Override
        protected final void onPostExecute(String result)
        {
            webView.loadUrl("javascript:" + callbackName + "('" + escapeForJs(result) + "');");
        }
    }

    private final class DeviceSwapTask extends AsyncTask<String, Void, Boolean>
    {
        String callbackName;
        /**
         * Copied while performDeviceSwap constructs the task.
         */
        final AccessToken account = OptionsBridge.this.account;

        private Boolean performSwap(String... strings)
        {
            this.callbackName = strings[1];

            try
            {
                // The service's Boolean is passed straight through to onPostExecute.
                return service.swapDevice(account, strings[0]);
            }
            catch (Exception e)
            {
                if (SignatureVerifier.isUidTrusted(context, Process.myUid()))
                {
                    FirebaseCrash.report(e);
                }
                // A failure reports false, the same text JavaScript sees for a swap that returned
                // false.
                return false;
            }
        }

        @Override
        protected final Boolean doInBackground(String... strings)
        {
            return performSwap(strings);
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // No escaping is applied because the Boolean's text is true, false or null, none of
            // which holds a quote or backslash; JavaScript receives it as a string such as 'true',
            // not as a boolean.
            webView.loadUrl("javascript:" + callbackName + "('" + result + "');");
        }
    }
}
