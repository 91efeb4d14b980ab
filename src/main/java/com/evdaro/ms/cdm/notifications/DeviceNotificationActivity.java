/*
 * Shows a native notification screen built from intent extras: a title, an HTML message, an alert
 * icon chosen by level and up to three buttons. Each button appears only when its extras are
 * present, and the option buttons also need an intent that resolves. User steps are logged as
 * NotificationMetric objects with a type code: 1 on open, 2 on accept, 3 on back and 4 when an
 * option launches an activity. Each metric goes through a ReportTask, which adds the phone number
 * off the main thread and then hands the metric to MetricManager. Accepting also cancels the
 * system notification before closing.
 */
package com.evdaro.ms.cdm.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.evdaro.ms.cdm.R;
import com.evdaro.ms.cdm.events.MetricManager;
import com.evdaro.ms.cdm.events.NotificationMetric;
import com.evdaro.ms.smf.core.IdentifierProvider;

import java.lang.ref.WeakReference;

/**
 * Activity to display a notification.
 */
public class DeviceNotificationActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "CDM_" + DeviceNotificationActivity.class.getSimpleName();

    /**
     * Read on the background thread by ReportTask to look up the phone number.
     */
    private IdentifierProvider identifierProvider;
    /**
     * Server-side notification id carried on every metric; null when the extra is missing.
     */
    private String notificationId;
    /**
     * System notification id used by dismiss() to cancel it; -1 means none was given and nothing
     * is cancelled.
     */
    private int androidNotificationId;
    /**
     * Non-null whenever the primary button has a click listener, because the listener is attached
     * only after resolveIntent returned an intent.
     */
    private Intent primaryIntent;
    /**
     * Follows the same rule as primaryIntent, for the secondary button.
     */
    private Intent secondaryIntent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_notification);

        Intent incoming = this.getIntent();
        // With no intent, the layout stays as inflated and no open metric is recorded.
        if (incoming == null)
            return;

        identifierProvider = IdentifierProvider.getInstance(this);

        // Title
        TextView title = findViewById(R.id.recovery_title);
        title.setText(incoming.getStringExtra("smf_title"));

        // Notification ID
        notificationId = incoming.getStringExtra("smf_notification_id");
        androidNotificationId = incoming.getIntExtra("smf_andr_notif_id", -1);

        // Message
        TextView recoveryMessage = findViewById(R.id.recovery_message);
        String message = incoming.getStringExtra("smf_message");
        if (!TextUtils.isEmpty(message)) {
            // Html.fromHtml(String) is deprecated from API 24, so newer devices pass the legacy
            // mode flag, which produces the same output.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                recoveryMessage.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            } else {
                recoveryMessage.setText(Html.fromHtml(message));
            }
        }

        // Alert logo
        ImageView alertLogo = findViewById(R.id.alert_logo);
        ImageView brandLogo = findViewById(R.id.brand_logo);
        // Level 1 gives the warning icon, 2 the error icon and 3 the check mark, each with the
        // brand logo. Any other value, including the default 0 when the extra is missing, shows
        // the plain logo and hides the brand logo.
        switch (incoming.getIntExtra("smf_alert_level", 0)) {
            case 2:
                alertLogo.setImageResource(R.drawable.error);
                brandLogo.setVisibility(View.VISIBLE);
            break;
            case 1:
                alertLogo.setImageResource(R.drawable.warning);
                brandLogo.setVisibility(View.VISIBLE);
            break;
            case 3:
                alertLogo.setImageResource(R.drawable.green_check);
                brandLogo.setVisibility(View.VISIBLE);
            break;
            default:
                alertLogo.setImageResource(R.drawable.logo_no_name);
                brandLogo.setVisibility(View.GONE);
                break;
        }

        // OK button
        Button okButton = findViewById(R.id.accept);
        okButton.setOnClickListener(this);
        // The OK button always gets the click listener, but its bar is made visible only when a
        // label extra is sent; otherwise the bar keeps its layout visibility.
        if (incoming.hasExtra("smf_ok_button_label")) {
            RelativeLayout buttonBar = findViewById(R.id.button_bar);
            buttonBar.setVisibility(View.VISIBLE);

            okButton.setText(incoming.getStringExtra("smf_ok_button_label"));
        }

        // Primary option button
        Button optionOneButton = findViewById(R.id.primary_action);
        // Both the intent string and the label must be present, and the string must resolve to an
        // Intent, before the button appears.
        if (incoming.hasExtra("smf_primary_button_intent") && incoming.hasExtra("smf_primary_button_text")) {
            primaryIntent = NotificationHelper.resolveIntent(this, incoming.getStringExtra("smf_primary_button_intent"));
            if (primaryIntent != null) {
                optionOneButton.setVisibility(View.VISIBLE);
                optionOneButton.setOnClickListener(this);

                optionOneButton.setText(incoming.getStringExtra("smf_primary_button_text"));
            }
        }

        // Secondary option button
        Button optionTwoButton = findViewById(R.id.secondary_action);
        if (incoming.hasExtra("smf_secondary_button_intent") && incoming.hasExtra("smf_secondary_button_text")) {
            secondaryIntent = NotificationHelper.resolveIntent(this, incoming.getStringExtra("smf_secondary_button_intent"));
            if (secondaryIntent != null) {
                optionTwoButton.setVisibility(View.VISIBLE);
                optionTwoButton.setOnClickListener(this);

                optionTwoButton.setText(incoming.getStringExtra("smf_secondary_button_text"));
            }
        }

        TextView disclaimer = findViewById(R.id.disclaimer);
        // The disclaimer view is shown whenever the extra exists, even if its text is empty; in
        // that case it keeps its layout text.
        if (incoming.hasExtra("smf_disclaimer")) {
            disclaimer.setVisibility(View.VISIBLE);

            String disclaimerMessage = incoming.getStringExtra("smf_disclaimer");
            if (!TextUtils.isEmpty(disclaimerMessage)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    disclaimer.setText(Html.fromHtml(disclaimerMessage, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    disclaimer.setText(Html.fromHtml(disclaimerMessage));
                }
            }
        }

        // Record open
        NotificationMetric notificationMetric = new NotificationMetric()
                .setNotificationMetricType(1)
                .setTimestamp(System.currentTimeMillis())
                .setNotificationId(notificationId);
        // The metric is built here on the main thread and finished in the background, where the
        // phone number is added.
        new ReportTask(this).execute(notificationMetric);
    }

    @Override
    public void onBackPressed() {

        // Record dismiss
        NotificationMetric notificationMetric = new NotificationMetric()
                .setNotificationMetricType(3)
                .setTimestamp(System.currentTimeMillis())
                .setNotificationId(notificationId);
        // Logged before super.onBackPressed() closes the activity. The task holds only a weak
        // reference, so it does not keep the activity alive.
        new ReportTask(this).execute(notificationMetric);

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        NotificationMetric notificationMetric;

        switch (v.getId()) {
            case R.id.accept:

                dismiss();

            break;

            case R.id.primary_action:

                // An option whose intent carries the accept action behaves like the OK button: it
                // records type 2, cancels the notification and closes, and it records no type-4
                // metric.
                if (TextUtils.equals(primaryIntent.getAction(), "com.evdaro.ms.smf.services.action.ACCEPT_BUTTON")) {
                    dismiss();
                } else {

                    // Build metrics
                    notificationMetric = new NotificationMetric()
                            .setNotificationMetricType(4)
                            .setActionPerformed("primary_pressed")
                            .setTimestamp(System.currentTimeMillis())
                            .setNotificationId(notificationId);

                    try {
                        // Launch related activity
                        startActivity(primaryIntent);
                        // Reached only if startActivity did not throw, so the status shows whether
                        // an activity was found.
                        notificationMetric.setActionStatus(true);

                    } catch (ActivityNotFoundException e) {
                        // Something went wrong - report to Crashlytics
                        Crashlytics.logException(e);
                        notificationMetric.setActionStatus(false);
                    }

                    // Report metrics
                    new ReportTask(this).execute(notificationMetric);
                }

            // The screen stays open after an option launches another activity.
            break;

            case R.id.secondary_action:

                if (TextUtils.equals(secondaryIntent.getAction(), "com.evdaro.ms.smf.services.action.ACCEPT_BUTTON")) {
                    dismiss();
                } else {

                    // Build metrics
                    notificationMetric = new NotificationMetric()
                            .setNotificationMetricType(4)
                            .setActionPerformed("secondary_pressed")
                            .setTimestamp(System.currentTimeMillis())
                            .setNotificationId(notificationId);

                    try {
                        // Launch related activity
                        startActivity(secondaryIntent);
                        notificationMetric.setActionStatus(true);

                    } catch (ActivityNotFoundException e) {
                        // Something went wrong - report to Crashlytics
                        Crashlytics.logException(e);
                        notificationMetric.setActionStatus(false);
                    }

                    // Report metrics
                    new ReportTask(this).execute(notificationMetric);
                }

            break;
        }
    }

    /**
     * Shared by the OK button and by options with the accept action. It records type 2, cancels
     * the system notification when an id was given, and then finishes.
     */
    private void dismiss() {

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

        // Close activity
        finish();
    }

    /**
     * Runs a metric through two steps: the phone number lookup in doInBackground, then storage
     * through MetricManager back on the main thread. Only the first argument is used.
     */
    private static class ReportTask extends AsyncTask<NotificationMetric, Void, NotificationMetric> {

        private final WeakReference<DeviceNotificationActivity> activityRef;

        ReportTask(DeviceNotificationActivity context) {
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
         * Returns null when the activity is gone or no metric was passed, and recordResult then
         * drops it. A failed or empty number lookup still returns the metric, just without a phone
         * number.
         */
        protected NotificationMetric attachPhoneNumber(NotificationMetric... params) {

            // Verify that the weak reference is valid
            if (activityRef.get() == null) {
                return null;
            }

            // Obtain a reference to the activity
            DeviceNotificationActivity activity = activityRef.get();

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
            DeviceNotificationActivity activity = activityRef.get();

            if (notificationMetric != null) {
                // Uses the application context so the manager is not tied to this activity's
                // lifetime.
                MetricManager.getInstance(activity.getApplicationContext()).addMetric(notificationMetric);
            }
        }
    }
}
