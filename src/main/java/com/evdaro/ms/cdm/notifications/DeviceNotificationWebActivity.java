/*
 * Shows a web notification: the URL from the intent loads in a WebView with JavaScript and DOM
 * storage on and caching off. The title goes into a custom action bar view when there is an action
 * bar. Four JavaScript bridges are exposed only for https URLs, and navigation away from the
 * page's scheme and authority is handed to other apps. Metrics follow the same path as on the
 * native screen: type 1 on open and type 2 on accept. Each is sent through a ReportTask, which
 * adds the phone number in the background before MetricManager stores it.
 */
package com.evdaro.ms.cdm.notifications;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.evdaro.ms.cdm.R;
import com.evdaro.ms.cdm.events.MetricManager;
import com.evdaro.ms.cdm.events.NotificationMetric;
import com.evdaro.ms.smf.bridge.AccountBridge;
import com.evdaro.ms.smf.bridge.OptionsBridge;
import com.evdaro.ms.smf.bridge.TelecomBridge;
import com.evdaro.ms.smf.bridge.TokenBridge;
import com.evdaro.ms.smf.core.IdentifierProvider;

import java.lang.ref.WeakReference;

/**
 * Activity to display an in-app web notification.
 */
public class DeviceNotificationWebActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "CDM_" + DeviceNotificationWebActivity.class.getSimpleName();

    private IdentifierProvider identifierProvider;
    /**
     * Server notification id put on every metric.
     */
    private String notificationId;
    /**
     * -1 when the extra is missing, which skips cancelling the system notification.
     */
    private int androidNotificationId;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_web_notification);

        Intent incoming = this.getIntent();

        // Without an intent, nothing loads and no open metric is recorded.
        if (incoming == null)
            return;

        identifierProvider = IdentifierProvider.getInstance(this);

        // Notification ID
        notificationId = incoming.getStringExtra("smf_notification_id");
        androidNotificationId = incoming.getIntExtra("smf_andr_notif_id", -1);

        String title = incoming.getStringExtra("smf_title");
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            View customActionBarView = View.inflate(this, R.layout.title_layout, null);
            TextView titleText = customActionBarView.findViewById(R.id.title_text);
            titleText.setText(title);
            actionBar.setCustomView(customActionBarView);
            actionBar.setDisplayShowCustomEnabled(true);
        } else {
            // Without an action bar, the title falls back to the window title.
            setTitle(title);
        }

        // WebView
        WebView webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the bridges registered below; the lint warning for this is
        // suppressed on onCreate.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // LOAD_NO_CACHE fetches each load from the network rather than from a cached copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        final String url = incoming.getStringExtra("smf_url");
        webView.setWebViewClient(new WebViewClient() {
            // The page stays on its own origin; a link to another site opens in the browser,
            // away from the bridges.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                // Example: a link with the same https scheme and the same authority stays in the
                // WebView. The same host under http, or on a different port or authority, fails
                // one of the two checks and opens through an ACTION_VIEW intent.
                Uri page = Uri.parse(url), next = Uri.parse(target);
                if (TextUtils.equals(page.getScheme(), next.getScheme()) && TextUtils.equals(page.getAuthority(), next.getAuthority())) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, next));
                } catch (ActivityNotFoundException e) {
                    Crashlytics.logException(e);
                }
                // Returning true stops the WebView from loading the link itself, even when no app
                // could open it.
                return true;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Hides the spinner once the new page's content is about to be drawn;
                // onPageStarted shows it again for each load.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The base WebViewClient cancels the load on an SSL error.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The API 23 callback is forwarded to the older signature, so both versions go
                // through one handler.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });
        // The bridges hand out tokens and account data: only a page sent over https gets them.
        if (URLUtil.isHttpsUrl(url)) {
            webView.addJavascriptInterface(new TokenBridge(this, webView), "SmfOauth");
            webView.addJavascriptInterface(new OptionsBridge(this, webView), "SmfSubscriber");
            webView.addJavascriptInterface(new TelecomBridge(this, webView), "SmfTelecom");
            webView.addJavascriptInterface(new AccountBridge(this, webView), "SmfAccount");
        }
        // Interfaces added with addJavascriptInterface appear only on pages loaded afterwards, so
        // they are registered before this first load.
        webView.loadUrl(url);

        // OK button
        Button acceptButton = findViewById(R.id.accept);
        acceptButton.setOnClickListener(this);
        // Without the label extra, the button keeps its layout text.
        if (incoming.hasExtra("smf_ok_button_label")) {
            acceptButton.setText(incoming.getStringExtra("smf_ok_button_label"));
        }

        // Record open
        NotificationMetric notificationMetric = new NotificationMetric()
                .setNotificationMetricType(1)
                .setTimestamp(System.currentTimeMillis())
                .setNotificationId(notificationId);
        new ReportTask(this).execute(notificationMetric);
    }

    @Override
    public void onClick(View v) {

        // Only the accept button is handled. It records type 2, cancels the system notification
        // when an id was given, and finishes.
        switch (v.getId()) {
            case R.id.accept:

                // Record accept
                NotificationMetric notificationMetric = new NotificationMetric()
                        .setNotificationMetricType(2)
                        .setTimestamp(System.currentTimeMillis())
                        .setNotificationId(notificationId);
                new ReportTask(this).execute(notificationMetric);

                // Remove notification
                if (androidNotificationId != -1) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.cancel(androidNotificationId);
                    }
                }

                // Close view
                finish();

            break;
        }
    }

    /**
     * Same two-step pipeline as on the native screen: the phone number lookup in the background,
     * then storage through MetricManager on the main thread.
     */
    private static class ReportTask extends AsyncTask<NotificationMetric, Void, NotificationMetric> {

        private final WeakReference<DeviceNotificationWebActivity> activityRef;

        ReportTask(DeviceNotificationWebActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected NotificationMetric doInBackground(NotificationMetric... params) {
            return attachPhoneNumber(params);
        }

        @Override
        protected void onPostExecute(NotificationMetric notificationMetric) {
            recordResult(notificationMetric);
        }

        /**
         * Returns null if the activity was collected or no metric was passed. A failed lookup
         * still returns the metric, just without a number.
         */
        protected NotificationMetric attachPhoneNumber(NotificationMetric... params) {

            // Verify that the weak reference is valid
            if (activityRef.get() == null) {
                return null;
            }

            // Obtain a reference to the activity
            DeviceNotificationWebActivity activity = activityRef.get();

            NotificationMetric notificationMetric = null;
            String msisdn = null;

            if (params != null && params.length > 0) {

                notificationMetric = params[0];

                try {
                    // Get MSISDN
                    msisdn = activity.identifierProvider.getTelecomIdentifiers(null, 1).getMdn();

                    // Make sure the MSISDN is valid
                    if (!TextUtils.isEmpty(msisdn)) {
                        notificationMetric.setPhoneNumber(msisdn);
                    }
                } catch (Exception e) {
                    // There was a problem obtaining the MSISDN - report to Crashlytics
                    Crashlytics.logException(e);
                }
            }

            return notificationMetric;
        }

        protected void recordResult(NotificationMetric notificationMetric) {
            super.onPostExecute(notificationMetric);

            // Verify that the weak reference is valid
            if (activityRef.get() == null) {
                return;
            }

            // Obtain a reference to the activity
            DeviceNotificationWebActivity activity = activityRef.get();

            if (notificationMetric != null) {
                // The application context keeps the manager independent of this activity.
                MetricManager.getInstance(activity.getApplicationContext()).addMetric(notificationMetric);
            }
        }
    }
}
