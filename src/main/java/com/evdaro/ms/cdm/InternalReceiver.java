package com.evdaro.ms.cdm;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.evdaro.ms.cdm.events.LockMetric;
import com.evdaro.ms.cdm.events.MetricManager;
import com.evdaro.ms.cdm.recovery.DevicePolicyLock;

public class InternalReceiver extends BroadcastReceiver {
    private static final String logTag = "CDM_" + InternalReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        if ("com.evdaro.ms.cdm.action.RECOVERY_NOTIFICATION_CLICKED".equals(intent.getAction())) {
            boolean success = false;
            // only act while some lock state is set
            if (DevicePolicyLock.getLockState(context) != 0) {
                try {
                    Intent notificationButtonIntent = Intent.parseUri(DevicePolicyLock.getNotificationButtonIntent(context), Intent.URI_INTENT_SCHEME);
                    if ((notificationButtonIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != Intent.FLAG_ACTIVITY_NEW_TASK) {
                        notificationButtonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    if (Intent.ACTION_CALL.equalsIgnoreCase(notificationButtonIntent.getAction())) {
                        if (context.getPackageManager().checkPermission(Manifest.permission.CALL_PHONE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                            context.startActivity(notificationButtonIntent);
                            success = true;
                        }
                    } else {
                        context.startActivity(notificationButtonIntent);
                        success = true;
                    }

                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            MetricManager metricManager = MetricManager.getInstance(context);
            LockMetric metric = new LockMetric()
                    .setTimestamp(System.currentTimeMillis())
                    .setLockMetricType(1)
                    .setActionPerformed("notification_pressed")
                    .setActionStatus(success);
            metricManager.addMetric(metric);
        }
    }
}
