package com.evdaro.ms.cdm;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.evdaro.ms.cdm.scheduling.DeviceHealthJobs;
import com.evdaro.ms.cdm.recovery.DevicePolicyLock;

public class BootReceiver extends BroadcastReceiver {
    private static final String logTag = "CDM_" + BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();

        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
                PersistableBundle bundle = new PersistableBundle();
                bundle.putString("com.evdaro.ms.cdm.extra.JOB_ACTION", "com.evdaro.ms.cdm.action.REPORT_METRICS");

                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null) {
                    ComponentName componentName = new ComponentName(context, JobsService.class);
                    // report metrics two minutes after boot
                    jobScheduler.schedule(new JobInfo.Builder(55000, componentName)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                            .setMinimumLatency(120000L)
                            .setExtras(bundle)
                            .build());
                }
                DeviceHealthJobs.scheduleHealthCheck(context);

                break;
            case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                    final SharedPreferences preferences = context.getSharedPreferences("notifs", Context.MODE_PRIVATE);
                    final String popupIntentUri = preferences.getString("smf_notif_popup_intent", null);

                    if (TextUtils.isEmpty(popupIntentUri)) {
                        return;
                    }

                    preferences.edit().remove("smf_notif_popup_intent").apply();

                    try {
                        Intent popupIntent = Intent.parseUri(popupIntentUri, Intent.URI_INTENT_SCHEME);

                        if (popupIntent != null && (popupIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != Intent.FLAG_ACTIVITY_NEW_TASK) {
                            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        context.startActivity(popupIntent);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                break;
            case Intent.ACTION_USER_PRESENT:
                int flags = DevicePolicyLock.getLockState(context);
                // bit 4 marks a user-facing lock
                if ((flags & 4) == 4) {
                    DevicePolicyLock.setUserUnlockedWhileLocked(context, true);
                    DeviceHealthJobs.scheduleHealthCheck(context);
                }
                break;
        }
    }
}
