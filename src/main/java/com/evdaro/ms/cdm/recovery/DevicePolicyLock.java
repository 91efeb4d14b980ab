package com.evdaro.ms.cdm.recovery;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.crashlytics.android.Crashlytics;
import com.evdaro.ms.cdm.JobsService;
import com.evdaro.ms.smf.SprintSmfClient;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.proxy.ProxyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The device's lock state and the texts of its recovery screens, as the server's health record
 * gives them. They are kept in the "recovery" preferences under the record's own keys.
 * Lock state bits: 1 shows the recovery popup and notification, 4 locks the device with the pass
 * key.
 */
public class DevicePolicyLock {

    private static final String TAG = "CDM_" + DevicePolicyLock.class.getSimpleName();

    private static final String[] TEXT_KEYS = {"title", "subtitle", "message", "notifTitle", "notifMessage",
            "notificationButtonText", "notificationButtonIntent", "primaryButtonText", "primaryButtonIntent",
            "secondaryButtonText", "secondaryButtonIntent", "passKey"};

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("recovery", Context.MODE_PRIVATE);
    }

    /**
     * Sends one request through the SMF layer, flagged with smf_use_ota when no network is
     * available: a GET without a body, else a POST of the JSON body (method 1 from service API
     * level 4, 2 before).
     */
    private static JSONObject send(AccessToken token, Context context, String path, String body)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        Bundle params = new Bundle();
        if (!ProxyManager.getInstance(context).isNetworkAvailable()) {
            params.putBoolean("smf_use_ota", true);
        }
        if (body != null) {
            params.putString("smf_request_body_type", "application/json");
            params.putString("smf_request_body", body);
        }
        SprintSmfClient client = SprintSmfClient.getInstance(context);
        int method = body == null ? 0 : client.getApiLevel() >= 4 ? 1 : 2;
        return client.sendAuthenticatedRequest(token, method, path, params);
    }

    private static void schedule(Context context, int jobId, Class<?> service, PersistableBundle extras) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, service))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setMinimumLatency(0)
                    .setExtras(extras)
                    .build());
        }
    }

    /**
     * Fetches the health record, keeps it, and applies its lock state. Then the state in force is
     * reported, and while locked, the device's locations. False when the server gave no record.
     */
    public static boolean fetchAndApplyHealth(AccessToken token, Context context)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        JSONObject result = send(token, context, "/smf/2.0/devices/{deviceId}/health", null);
        JSONObject health = result == null ? null : result.optJSONObject("data");
        if (health == null) {
            return false;
        }

        int previousState = getLockState(context);
        String previousPassKey = getPassKey(context);
        int state = health.optInt("lockState", 0);
        // the popup interval comes in minutes; 15 is the shortest period the scheduler allows
        SharedPreferences.Editor editor = prefs(context).edit()
                .putInt("lockState", state)
                .putInt("popupType", health.optInt("popupType", 0))
                .putInt("popupInterval", health.optInt("popupInterval", 15));
        for (String key : TEXT_KEYS) {
            editor.putString(key, health.optString(key, null));
        }
        editor.commit();

        // the recovery popup starts, comes back (e.g. after a reboot) or ends
        if ((state & 1) == 1 || (previousState & 1) == 1) {
            PersistableBundle recovery = new PersistableBundle();
            recovery.putBoolean((state & 1) == 0 ? "shutdown" : (previousState & 1) == 1 ? "restart" : "initial", true);
            schedule(context, 55002, DeviceRecoveryService.class, recovery);
        }

        if ((state & 4) == 4) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (ensureDeviceAdmin(context)) {
                try {
                    dpm.resetPassword(getPassKey(context), 0);
                    dpm.lockNow();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        } else if ((previousState & 4) == 4) {
            // unlocked: tell the user the password the lock set, so a new one can be chosen
            Intent unlock = new Intent(context, DeviceUnlockActivity.class);
            unlock.putExtra("com.evdaro.ms.cdm.recovery.EXTRA_PASSWORD", previousPassKey);
            unlock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(unlock);
        }

        PersistableBundle report = new PersistableBundle();
        report.putString("com.evdaro.ms.cdm.extra.JOB_ACTION", "com.evdaro.ms.cdm.action.UPDATE_DEVICE_HEALTH");
        report.putInt("com.evdaro.ms.cdm.extra.DEVICE_STATE", state);
        schedule(context, 55004, JobsService.class, report);
        if (state != 0) {
            PersistableBundle locate = new PersistableBundle();
            locate.putString("com.evdaro.ms.cdm.extra.JOB_ACTION", "com.evdaro.ms.cdm.action.UPDATE_DEVICE_LOCATION");
            schedule(context, 55005, JobsService.class, locate);
        }
        return true;
    }

    /**
     * Reports the given lock state, and whether the user unlocked the device while it was locked.
     */
    public static boolean reportLockState(AccessToken token, Context context, int state)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException, JSONException {
        boolean userUnlocked = prefs(context).getBoolean("userUnlockedWhileLocked", false);
        JSONObject body = new JSONObject().put("lockState", state).put("userUnlockedWhileLocked", userUnlocked);
        if (send(token, context, "/smf/2.0/devices/{deviceId}/lockstate", body.toString()) == null) {
            return false;
        }
        if (userUnlocked) {
            setUserUnlockedWhileLocked(context, false);
        }
        return true;
    }

    /**
     * Reports the device's locations. Nothing to report counts as success.
     */
    public static boolean reportLocations(AccessToken token, Context context)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        JSONArray locations = LocationInfoCollector.collectLocationInfo(context);
        if (locations.length() == 0) {
            return true;
        }
        return send(token, context, "/smf/2.0/devices/{deviceId}/locations", locations.toString()) != null;
    }

    /**
     * Makes the app's own device admin receiver active, as a privileged app may without asking
     * the user. True when it is active.
     */
    public static boolean ensureDeviceAdmin(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.getPackageName()), 0);
        if (dpm == null || receivers == null || receivers.isEmpty()) {
            return false;
        }
        ComponentName admin = new ComponentName(context.getPackageName(), receivers.get(0).activityInfo.name);
        if (!dpm.isAdminActive(admin)) {
            try {
                dpm.setActiveAdmin(admin, false);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        return dpm.isAdminActive(admin);
    }

    public static int getLockState(Context context) {
        return prefs(context).getInt("lockState", 0);
    }

    public static void setUserUnlockedWhileLocked(Context context, boolean unlocked) {
        prefs(context).edit().putBoolean("userUnlockedWhileLocked", unlocked).apply();
    }

    /**
     * 1 shows the popup as a system window, anything else as the recovery activity.
     */
    public static int getPopupType(Context context) {
        return prefs(context).getInt("popupType", 0);
    }

    public static int getPopupIntervalMs(Context context) {
        return prefs(context).getInt("popupInterval", 15) * 60 * 1000;
    }

    public static String getTitle(Context context) {
        return prefs(context).getString("title", null);
    }

    public static String getSubtitle(Context context) {
        return prefs(context).getString("subtitle", null);
    }

    public static String getMessage(Context context) {
        return prefs(context).getString("message", null);
    }

    public static String getNotifTitle(Context context) {
        return prefs(context).getString("notifTitle", null);
    }

    public static String getNotifMessage(Context context) {
        return prefs(context).getString("notifMessage", null);
    }

    public static String getNotificationButtonText(Context context) {
        return prefs(context).getString("notificationButtonText", null);
    }

    public static String getNotificationButtonIntent(Context context) {
        return prefs(context).getString("notificationButtonIntent", null);
    }

    public static String getPrimaryButtonText(Context context) {
        return prefs(context).getString("primaryButtonText", null);
    }

    public static String getPrimaryButtonIntent(Context context) {
        return prefs(context).getString("primaryButtonIntent", null);
    }

    public static String getSecondaryButtonText(Context context) {
        return prefs(context).getString("secondaryButtonText", null);
    }

    public static String getSecondaryButtonIntent(Context context) {
        return prefs(context).getString("secondaryButtonIntent", null);
    }

    public static String getPassKey(Context context) {
        return prefs(context).getString("passKey", null);
    }
}
