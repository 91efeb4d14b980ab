/*
 * Turns a JSON notification payload into a posted system notification, and resolves the
 * action-button intent strings that the opened screens later use. showNotification checks the
 * payload for its content type, builds the launch intent and its smf_* extras, posts the
 * notification, logs a metric with the phone number and, if asked, opens the screen as a popup at
 * once or saves it while a call is active. resolveIntent parses an intent: URI string, removes its
 * selector and URI-grant flags, and rewrites or rejects it according to call permission and
 * whether any activity can handle it. targetsPrivateComponent is its last check.
 */
package com.evdaro.ms.cdm.notifications;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.crashlytics.android.Crashlytics;
import com.evdaro.ms.cdm.R;
import com.evdaro.ms.cdm.events.MetricManager;
import com.evdaro.ms.cdm.events.NotificationMetric;
import com.evdaro.ms.smf.core.IdentifierProvider;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class NotificationHelper {

    private static final String logTag = "CDM_" + NotificationHelper.class.getSimpleName();

    /**
     * Show a notification on the device's notification bar
     * @param context the application's context
     * @param identifierProvider the {@link IdentifierProvider}
     * @param payload the JSON notification payload to display
     * @return true if the notification has been displayed, false otherwise
     */
    public static boolean showNotification(Context context, IdentifierProvider identifierProvider, JSONObject payload) {
        // The content type picks the target screen: 0 is DeviceNotificationActivity, 1 is a plain
        // URL view, 2 is DeviceNotificationWebActivity and 3 is AssuranceActivity; any other value
        // returns false before anything is posted.
        int contentType = payload.optInt("contentType", 0);

        String contentTitle = payload.optString("contentTitle");
        String contentMessage = payload.optString("contentMessage");

        // The bar texts fall back to the content texts when their keys are absent, e.g. a payload
        // with only contentTitle "A" and contentMessage "B" shows "A" and "B" in the bar.
        String notificationTitle = payload.optString("notificationTitle", contentTitle);
        String notificationMessage = payload.optString("notificationMessage", contentMessage);

        if (TextUtils.isEmpty(notificationTitle) || TextUtils.isEmpty(notificationMessage)) {
            return false;
        }

        // Yields 100 to 1099; the value is both the notification id and the PendingIntent request
        // code, so separately drawn ids keep FLAG_UPDATE_CURRENT from overwriting another
        // notification's extras.
        int notificationId = new Random().nextInt(1000) + 100;

        String logNotificationId = payload.optString("notificationId");

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Carries the bar id into the opened screen so it can cancel this notification itself.
        intent.putExtra("smf_andr_notif_id", notificationId);

        switch (contentType) {
            case 0: {
                // A message-style screen needs both content texts even when the bar texts were
                // given separately.
                if (TextUtils.isEmpty(contentTitle) || TextUtils.isEmpty(contentMessage)) {
                    return false;
                }

                int alertLevel = payload.optInt("alertLevel", 0);

                intent.setClass(context, DeviceNotificationActivity.class);
                intent.putExtra("smf_notification_id", logNotificationId);
                intent.putExtra("smf_title", contentTitle);
                intent.putExtra("smf_message", contentMessage);
                intent.putExtra("smf_alert_level", alertLevel);

                // The null fallback makes a missing key read as null, which TextUtils.isEmpty
                // treats as empty, so the extra is simply not set.
                String disclaimer = payload.optString("disclaimerMessage", null);
                if (!TextUtils.isEmpty(disclaimer)) {
                    intent.putExtra("smf_disclaimer", disclaimer);
                }

                String okButtonLabel = payload.optString("okButtonLabel");
                if (!TextUtils.isEmpty(okButtonLabel)) {
                    intent.putExtra("smf_ok_button_label", okButtonLabel);
                }

                String primaryButtonIntent = payload.optString("primaryButtonIntent");
                String primaryButtonText = payload.optString("primaryButtonText");
                // Button extras are written only in pairs, which is what AssuranceFragment
                // requires before it shows a button.
                if (!TextUtils.isEmpty(primaryButtonIntent) && !TextUtils.isEmpty(primaryButtonText)) {
                    intent.putExtra("smf_primary_button_intent", primaryButtonIntent);
                    intent.putExtra("smf_primary_button_text", primaryButtonText);
                }

                String secondaryButtonIntent = payload.optString("secondaryButtonIntent");
                String secondaryButtonText = payload.optString("secondaryButtonText");
                if (!TextUtils.isEmpty(secondaryButtonIntent) && !TextUtils.isEmpty(secondaryButtonText)) {
                    intent.putExtra("smf_secondary_button_intent", secondaryButtonIntent);
                    intent.putExtra("smf_secondary_button_text", secondaryButtonText);
                }
                break;
            }
            case 1: {
                String url = payload.optString("url");
                // URLUtil.isValidUrl rejects empty or malformed strings, so only a recognised URL
                // reaches ACTION_VIEW.
                if (!URLUtil.isValidUrl(url)) {
                    return false;
                }

                // Type 1 opens the URL in whatever app handles it, with no screen of this app in
                // between.
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                break;
            }
            case 2: {
                if (TextUtils.isEmpty(contentTitle)) {
                    return false;
                }

                String url = payload.optString("url");
                if (!URLUtil.isValidUrl(url)) {
                    return false;
                }

                logNotificationId = payload.optString("notificationId");

                intent.setClass(context, DeviceNotificationWebActivity.class);
                intent.putExtra("smf_notification_id", logNotificationId);
                intent.putExtra("smf_title", contentTitle);
                intent.putExtra("smf_url", url);

                String okButtonLabel = payload.optString("okButtonLabel");
                if (!TextUtils.isEmpty(okButtonLabel)) {
                    intent.putExtra("smf_ok_button_label", okButtonLabel);
                }
                break;
            }
            case 3: {
                String carrierId = "";
                // When the carrier lookup throws, carrierId stays empty and the carrier check
                // below rejects the payload.
                try {
                    carrierId = identifierProvider.getCarrierId(null);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                // Type 3 is shown only for the carrier id "823"; every other carrier gets false
                // and no notification.
                if (!TextUtils.equals(carrierId, "823")) {
                    return false;
                }

                if (TextUtils.isEmpty(contentTitle) || TextUtils.isEmpty(contentMessage)) {
                    return false;
                }

                int alertLevel = payload.optInt("alertLevel", 0);

                intent.setClass(context, AssuranceActivity.class);
                intent.putExtra("smf_notification_id", logNotificationId);
                intent.putExtra("smf_title", contentTitle);
                intent.putExtra("smf_message", contentMessage);
                intent.putExtra("smf_alert_level", alertLevel);

                String primaryButtonIntent = payload.optString("primaryButtonIntent");
                String primaryButtonText = payload.optString("primaryButtonText");
                if (!TextUtils.isEmpty(primaryButtonIntent) && !TextUtils.isEmpty(primaryButtonText)) {
                    intent.putExtra("smf_primary_button_intent", primaryButtonIntent);
                    intent.putExtra("smf_primary_button_text", primaryButtonText);
                }

                String secondaryButtonIntent = payload.optString("secondaryButtonIntent");
                String secondaryButtonText = payload.optString("secondaryButtonText");
                if (!TextUtils.isEmpty(secondaryButtonIntent) && !TextUtils.isEmpty(secondaryButtonText)) {
                    intent.putExtra("smf_secondary_button_intent", secondaryButtonIntent);
                    intent.putExtra("smf_secondary_button_text", secondaryButtonText);
                }

                // Sent as smf_final_text only when non-empty, so screens must handle its absence.
                String finalMessage = payload.optString("finalMessage");
                if (!TextUtils.isEmpty(finalMessage)) {
                    intent.putExtra("smf_final_text", finalMessage);
                }
                break;
            }
            default:
                return false;
        }

        // Read again here because types 1 and 2 do not read it in their cases; levels 1 and 2 get
        // the system warning icon, 3 the check icon, and 0 or any other value the app logo.
        int alertLevel = payload.optInt("alertLevel", 0);
        int iconResId;
        switch (alertLevel) {
            case 1:
            case 2:
                iconResId = android.R.drawable.stat_sys_warning;
                break;
            case 3:
                iconResId = R.drawable.ic_check_circle;
                break;
            case 0:
            default:
                iconResId = R.drawable.logo_no_name;
                break;
        }

        // The launch intent for every type is wrapped here; tapping the notification starts it,
        // and setAutoCancel removes the notification on that tap.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel id here must match the one created below for the notification to appear on
        // API 26 and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "com.evdaro.ms.cdm.recovery")
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setSmallIcon(iconResId)
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager nothing is posted, yet the metric is still logged and true
        // is returned.
        if (notificationManager != null) {
            // Creating a channel whose id already exists leaves its user-set options in place, so
            // doing it on every call is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("com.evdaro.ms.cdm.recovery",
                        "CDM Notifications",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        // Metric type 0 is built and sent synchronously here, and the phone number lookup runs on
        // the caller's thread.
        NotificationMetric metric = new NotificationMetric()
                .setNotificationMetricType(0)
                .setTimestamp(System.currentTimeMillis())
                .setNotificationId(logNotificationId);

        try {
            String msisdn = identifierProvider.getTelecomIdentifiers(null, 1).getMdn();
            if (!TextUtils.isEmpty(msisdn)) {
                metric.setPhoneNumber(msisdn);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        MetricManager.getInstance(context).addMetric(metric);

        // Only popupType 1 opens the screen directly in addition to the notification; other values
        // leave it to the notification tap.
        int popupType = payload.optInt("popupType", 0);
        if (popupType == 1) {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                // During a call the popup is saved to be shown later
                String intentString = intent.toUri(Intent.URI_INTENT_SCHEME);

                SharedPreferences preferences = context.getSharedPreferences("notifs",
                        Context.MODE_PRIVATE);
                preferences.edit()
                        .putString("smf_notif_popup_intent", intentString)
                        .apply();
            } else {
                // Starting from a non-activity context works because FLAG_ACTIVITY_NEW_TASK was
                // added when the intent was built.
                context.startActivity(intent);
            }
        }

        return true;
    }

    /**
     * Resolves an intent object from an intent string
     * @param context the application's context
     * @param intentString the intent string received in the notification
     * @return the {@link Intent} object if it can be resolved, else null
     */
    public static Intent resolveIntent(Context context, String intentString) {
        // Returns the usable intent, or null for an empty string, a parse failure, a call with no
        // usable fallback, an action no activity handles, or a target that is one of this app's
        // non-exported activities.
        try {
            if (TextUtils.isEmpty(intentString)) {
                return null;
            }

            // Intent.parseUri throws URISyntaxException for malformed strings; that is caught
            // below and logged, and null is returned.
            Intent resolvedIntent = Intent.parseUri(intentString, Intent.URI_INTENT_SCHEME);
            if (resolvedIntent == null) {
                return null;
            }
            // Removing the selector and the URI-grant flags means the parsed string can neither
            // redirect resolution through a selector nor receive URI access from this app when
            // started.
            resolvedIntent.setSelector(null);
            resolvedIntent.setFlags(resolvedIntent.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

            boolean resolvedIntentComplete = true;
            String action = resolvedIntent.getAction();
            // A call action needs CALL_PHONE; without it the intent becomes ACTION_DIAL with the
            // same number URI, which only opens the dialer, e.g. a call to a tel: URI becomes a
            // dial of that URI.
            if (Intent.ACTION_CALL.equalsIgnoreCase(action)) {
                int checkPermission = context.getPackageManager().checkPermission(
                        Manifest.permission.CALL_PHONE,
                        context.getPackageName());
                boolean permissionCheck = checkPermission == PackageManager.PERMISSION_GRANTED;

                // Without the call permission, fall back to the dialer
                if (!permissionCheck && resolvedIntent.getData() != null) {
                    Uri dialUri = resolvedIntent.getData();
                    if (dialUri != null && !Uri.EMPTY.equals(dialUri)) {
                        resolvedIntent = new Intent(Intent.ACTION_DIAL);
                        resolvedIntent.setData(dialUri);
                    } else {
                        // A call with an empty data URI has nothing to dial and is rejected.
                        resolvedIntentComplete = false;
                    }
                } else {
                    // Reached when permission is granted (complete) or when the data is null and
                    // permission is missing (rejected).
                    resolvedIntentComplete = permissionCheck;
                }
            } else if (!TextUtils.equals(action, "com.evdaro.ms.smf.services.action.ACCEPT_BUTTON")
                    && !TextUtils.equals(action, "com.evdaro.ms.smf.services.action.DISMISS_BUTTON")) {
                List<ResolveInfo> listIntents = context.getPackageManager()
                        .queryIntentActivities(resolvedIntent, 0);
                // A null list is treated like an empty one, and both reject the intent.
                int size = listIntents == null ? 0 : listIntents.size();
                if (size <= 0) {
                    resolvedIntentComplete = false;
                }
            }

            // The private-component check runs for every accepted intent, including the accept and
            // dismiss actions.
            if (resolvedIntentComplete && !targetsPrivateComponent(context, resolvedIntent)) {
                return resolvedIntent;
            }
        } catch (URISyntaxException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * True when any activity the intent resolves to belongs to this app and is not exported; a
     * null or empty resolution list gives false.
     */
    private static boolean targetsPrivateComponent(Context context, Intent intent) {
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
        if (infos == null) {
            return false;
        }
        for (ResolveInfo info : infos) {
            if (info.activityInfo != null
                    && TextUtils.equals(info.activityInfo.packageName, context.getPackageName())
                    && !info.activityInfo.exported) {
                return true;
            }
        }
        return false;
    }
}
