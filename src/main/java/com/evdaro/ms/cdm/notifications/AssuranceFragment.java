/*
 * Shows the assurance screen for a notification and turns taps on its buttons into app actions and
 * logged metrics. onCreateView reads the launch intent's smf_* extras to fill the title, HTML
 * message, alert-level logo and up to two action buttons. Each button's intent string is checked
 * through NotificationHelper.resolveIntent. onClick either handles the accept and dismiss actions
 * inside the app or starts the resolved intent, and it also opens the emergency dialer. Every
 * metric goes through EventLogTask, which adds the phone number on a background thread and then
 * passes the metric to MetricManager on the main thread.
 */
package com.evdaro.ms.cdm.notifications;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.evdaro.ms.cdm.R;
import com.evdaro.ms.cdm.events.MetricManager;
import com.evdaro.ms.cdm.events.NotificationMetric;
import com.evdaro.ms.smf.core.IdentifierProvider;

import java.lang.ref.WeakReference;

/**
 * This class is responsible to display the initial assurance screen
 */

public class AssuranceFragment extends Fragment implements View.OnClickListener {

    private static final String logTag = "CDM_" + AssuranceFragment.class.getSimpleName();

    /**
     * Host activity, set in onCreate by casting getActivity(), so this fragment can only be hosted
     * by an AssuranceActivity (any other host throws ClassCastException); later used for the
     * launch intent, cancelling the bar notification and page switching.
     */
    private AssuranceActivity activity;

    /**
     * Set only once onCreateView has found a launch intent; EventLogTask reads it from its
     * background step to look up the phone number.
     */
    private IdentifierProvider identifierProvider;

    /**
     * Payload notification id string copied from the smf_notification_id extra and stamped on
     * every metric; distinct from the numeric bar id held by the activity.
     */
    private String notificationId;

    /**
     * Intent resolved from the smf_primary_button_intent extra; it is non-null whenever the
     * primary button has this fragment as its click listener, which is what lets onClick
     * dereference it without a check.
     */
    private Intent primaryIntent;

    /**
     * Same contract as primaryIntent, for the secondary button.
     */
    private Intent secondaryIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because onCreateView and the click handlers need the concrete
        // AssuranceActivity type.
        activity = (AssuranceActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_assurance_notification, container, false);

        Intent intent = activity.getIntent();
        // With no launch intent the bare layout is returned: no texts are filled, no listeners are
        // attached and no display metric is logged.
        if (intent == null) {
            return rootView;
        }

        identifierProvider = IdentifierProvider.getInstance(activity);

        TextView titleTextView = rootView.findViewById(R.id.assurance_title);
        // Title and message extras are written by NotificationHelper.showNotification for content
        // type 3.
        titleTextView.setText(intent.getStringExtra("smf_title"));

        notificationId = intent.getStringExtra("smf_notification_id");

        TextView messageTextView = rootView.findViewById(R.id.assurance_message);
        String message = intent.getStringExtra("smf_message");
        // An empty or missing message leaves the layout's default text in place.
        if (!TextUtils.isEmpty(message)) {
            // From API 24 the two-argument fromHtml with legacy mode is used; older releases only
            // have the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageTextView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            } else {
                messageTextView.setText(Html.fromHtml(message));
            }
        }

        ImageView useItLogo = rootView.findViewById(R.id.use_it_logo);
        // A missing extra reads as 0, which is also the level that hides the logo.
        int alertLevel = intent.getIntExtra("smf_alert_level", 0);
        switch (alertLevel) {
            case 2:
                useItLogo.setImageResource(R.drawable.use_it_logo_red);
                break;
            case 0:
                // INVISIBLE keeps the view's space, so its height is then forced to 29 pixels to
                // shrink the gap; requestLayout is needed for the changed LayoutParams to take
                // effect.
                useItLogo.setVisibility(View.INVISIBLE);
                ViewGroup.LayoutParams layoutParams = useItLogo.getLayoutParams();
                layoutParams.height = 29;
                useItLogo.requestLayout();
                break;
            default:
                useItLogo.setImageResource(R.drawable.use_it_logo);
                break;
        }

        Button emergencyCallButton = rootView.findViewById(R.id.emergency_call);
        emergencyCallButton.setOnClickListener(this);

        Button primaryActionButton = rootView.findViewById(R.id.primary_action);
        // Both extras must be present, matching showNotification, which writes the pair only when
        // both strings are non-empty.
        if (intent.hasExtra("smf_primary_button_intent")
                && intent.hasExtra("smf_primary_button_text")) {
            primaryIntent = NotificationHelper.resolveIntent(activity,
                    intent.getStringExtra("smf_primary_button_intent"));
            // A null result (unparseable, unlaunchable or targeting a private activity) leaves the
            // button in its layout state without a listener, so it cannot be clicked into onClick.
            if (primaryIntent != null) {
                primaryActionButton.setVisibility(View.VISIBLE);
                primaryActionButton.setOnClickListener(this);
                primaryActionButton.setText(intent.getStringExtra("smf_primary_button_text"));
                // Levels 2 and 0 use the alternate button styling; every other level keeps the
                // layout's default background.
                if (alertLevel == 2
                        || alertLevel == 0) {
                    primaryActionButton.setBackground(getActivity().getDrawable(R.drawable.assurance_primary_ripple_final));
                }
            }
        }

        Button secondaryActionButton = rootView.findViewById(R.id.secondary_action);
        if (intent.hasExtra("smf_secondary_button_intent")
                && intent.hasExtra("smf_secondary_button_text")) {
            secondaryIntent = NotificationHelper.resolveIntent(activity,
                    intent.getStringExtra("smf_secondary_button_intent"));
            if (secondaryIntent != null) {
                secondaryActionButton.setVisibility(View.VISIBLE);
                secondaryActionButton.setOnClickListener(this);
                secondaryActionButton.setText(intent.getStringExtra("smf_secondary_button_text"));
                if (alertLevel == 2
                        || alertLevel == 0) {
                    secondaryActionButton.setBackground(getActivity().getDrawable(R.drawable.assurance_secondary_ripple_alt));
                    secondaryActionButton.setTextColor(ContextCompat
                            .getColor(getContext(), R.color.alt_secondary_button));
                }
            }
        }

        // Metric type 1 is logged each time the view is built from a launch intent, so a recreated
        // view logs it again.
        NotificationMetric metric = new NotificationMetric()
                .setNotificationMetricType(1)
                .setTimestamp(System.currentTimeMillis())
                .setNotificationId(notificationId);
        new EventLogTask(this).execute(metric);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.primary_action:
                // Accept and dismiss actions are never launched as activities; resolveIntent lets
                // them through without an activity lookup so they can be handled here.
                if (TextUtils.equals(primaryIntent.getAction(), "com.evdaro.ms.smf.services.action.ACCEPT_BUTTON")) {
                    acceptAlert();
                } else if (TextUtils.equals(primaryIntent.getAction(), "com.evdaro.ms.smf.services.action.DISMISS_BUTTON")) {
                    dismissAlert();
                } else {
                    // Metric type 4 records which button was pressed and, through setActionStatus,
                    // whether starting its intent succeeded.
                    NotificationMetric metric = new NotificationMetric()
                            .setNotificationMetricType(4)
                            .setActionPerformed("primary_pressed")
                            .setTimestamp(System.currentTimeMillis())
                            .setNotificationId(notificationId);
                    try {
                        startActivity(primaryIntent);
                        metric.setActionStatus(true);
                    } catch (ActivityNotFoundException e) {
                        Crashlytics.logException(e);
                        // A failed launch is still logged, with status false, so the metric is
                        // sent in both outcomes.
                        metric.setActionStatus(false);
                    }
                    new EventLogTask(this).execute(metric);
                }
                break;
            case R.id.secondary_action:
                if (TextUtils.equals(secondaryIntent.getAction(), "com.evdaro.ms.smf.services.action.ACCEPT_BUTTON")) {
                    acceptAlert();
                } else if (TextUtils.equals(secondaryIntent.getAction(), "com.evdaro.ms.smf.services.action.DISMISS_BUTTON")) {
                    dismissAlert();
                } else {
                    NotificationMetric metric = new NotificationMetric()
                            .setNotificationMetricType(4)
                            .setActionPerformed("secondary_pressed")
                            .setTimestamp(System.currentTimeMillis())
                            .setNotificationId(notificationId);
                    try {
                        startActivity(secondaryIntent);
                        metric.setActionStatus(true);
                    } catch (ActivityNotFoundException e) {
                        Crashlytics.logException(e);
                        metric.setActionStatus(false);
                    }
                    new EventLogTask(this).execute(metric);
                }
                break;
            case R.id.emergency_call:
                try {
                    // Targets the phone app's emergency dialer component directly; NEW_TASK makes
                    // it open in its own task.
                    Intent emergencyIntent = new Intent(Intent.ACTION_MAIN);
                    emergencyIntent.setComponent(ComponentName.unflattenFromString("com.android.phone/.EmergencyDialer"));
                    emergencyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(emergencyIntent);
                } catch (ActivityNotFoundException e) {
                    // Without that dialer, the phone's own dialer places the emergency call.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Checking resolveActivity first keeps a device without any dialer from
                    // throwing a second ActivityNotFoundException.
                    if (dialIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(dialIntent);
                    }
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Logs metric type 2, removes the bar notification and moves the host activity to its next
     * page.
     */
    private void acceptAlert() {
        NotificationMetric metric = new NotificationMetric()
                .setNotificationMetricType(2)
                .setTimestamp(System.currentTimeMillis())
                .setNotificationId(notificationId);
        new EventLogTask(this).execute(metric);

        // The host stores -1 when there is no bar notification to cancel, so cancel is skipped in
        // that case.
        if (activity.notificationId != -1) {
            NotificationManager notificationManager = (NotificationManager) activity
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(activity.notificationId);
            }
        }
        activity.showPage(1);
    }

    /**
     * Logs metric type 5 and closes the whole host activity; the metric task has already been
     * started, so its result still reaches MetricManager if the fragment is still reachable.
     */
    private void dismissAlert() {
        NotificationMetric metric = new NotificationMetric()
                .setNotificationMetricType(5)
                .setTimestamp(System.currentTimeMillis())
                .setNotificationId(notificationId);
        new EventLogTask(this).execute(metric);

        activity.finish();
    }

    /**
     * Runs one metric through a background step that adds the phone number, then hands it to
     * MetricManager on the main thread.
     */
    private static class EventLogTask extends AsyncTask<NotificationMetric, Void, NotificationMetric> {

        /**
         * Weak so that a pending task does not keep a finished fragment alive; when the fragment
         * has been collected, both steps stop and the metric is dropped.
         */
        private final WeakReference<AssuranceFragment> fragmentRef;

        EventLogTask(AssuranceFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected NotificationMetric doInBackground(NotificationMetric... params) {
            return attachPhoneNumber(params);
        }

        @Override
        protected void onPostExecute(NotificationMetric notificationMetric) {
            sendEvent(notificationMetric);
        }

        /**
         * Returns the first metric with the phone number attached when a non-empty one is found,
         * or null when the fragment is gone or no metric was passed.
         */
        protected NotificationMetric attachPhoneNumber(NotificationMetric... params) {
            if (fragmentRef.get() == null) {
                return null;
            }

            // Only params[0] is used; every caller in this class executes the task with a single
            // metric.
            if (params != null && params.length > 0) {
                AssuranceFragment fragment = fragmentRef.get();
                NotificationMetric metric = params[0];

                try {
                    // Any failure of the identifier lookup is logged to Crashlytics and the metric
                    // is still returned, just without a phone number.
                    String msisdn = fragment.identifierProvider.getTelecomIdentifiers(null, 1).getMdn();
                    if (!TextUtils.isEmpty(msisdn)) {
                        metric.setPhoneNumber(msisdn);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                return metric;
            } else {
                return null;
            }
        }

        /**
         * Receives null when the background step dropped the metric, and then adds nothing.
         */
        protected void sendEvent(NotificationMetric notificationMetric) {
            super.onPostExecute(notificationMetric);

            if (fragmentRef.get() == null) {
                return;
            }

            AssuranceFragment fragment = fragmentRef.get();
            if (notificationMetric != null) {
                MetricManager.getInstance(fragment.activity).addMetric(notificationMetric);
            }
        }
    }
}
