package com.evdaro.ms.cdm.recovery;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.evdaro.ms.cdm.InternalReceiver;
import com.evdaro.ms.cdm.JobsService;
import com.evdaro.ms.cdm.R;
import com.evdaro.ms.smf.core.IdentifierProvider;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.List;

public class DeviceRecoveryService extends JobService {

    private static final String TAG = "CDM_" + DeviceRecoveryService.class.getSimpleName();
    // Static, so that the job that lifts the lock can remove the popup that another instance added.
    private static View alertView;
    private final SparseArray<RecoveryNotificationTask> notificationTasks = new SparseArray<>();
    private IdentifierProvider identifierProvider;

    static class RecoveryNotificationTask extends AsyncTask<NotificationCompat.Builder, Void, NotificationCompat.Builder> {
        private final WeakReference<DeviceRecoveryService> serviceRef;

        RecoveryNotificationTask(DeviceRecoveryService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        protected NotificationCompat.Builder doInBackground(NotificationCompat.Builder... params) {
            return buildNotification(params);
        }

        @Override
        protected void onPostExecute(NotificationCompat.Builder notificationBuilder) {
            showNotification(notificationBuilder);
        }

        protected NotificationCompat.Builder buildNotification(NotificationCompat.Builder... builders) {
            if ((builders == null) || (builders.length <= 0)) {
                return null;
            }

            if (serviceRef.get() == null) {
                return null;
            }

            DeviceRecoveryService service = serviceRef.get();
            NotificationCompat.Builder notificationBuilder = builders[0];

            String bigText = null;
            try {
                String meidNumber = service.identifierProvider.getTelecomIdentifiers(null, 4).getMeid();

                if (!TextUtils.isEmpty(meidNumber))
                    bigText = service.getString(R.string.notification_big_text_meid,
                            DevicePolicyLock.getNotifMessage(service.getApplicationContext()),
                            meidNumber);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            String message = TextUtils.isEmpty(bigText)
                    ? DevicePolicyLock.getNotifMessage(service.getApplicationContext())
                    : bigText;
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            return notificationBuilder;
        }

        protected void showNotification(NotificationCompat.Builder notificationBuilder) {
            super.onPostExecute(notificationBuilder);
            if (serviceRef.get() == null) {
                return;
            }

            DeviceRecoveryService service = serviceRef.get();
            if (notificationBuilder != null) {
                NotificationManager notificationManager =
                        (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("com.evdaro.ms.cdm.recovery",
                                "CDM Recovery",
                                NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(channel);
                    }
                    notificationManager.notify(4000, notificationBuilder.build());
                }

                service.startForeground(4000, notificationBuilder.build());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (null == jobParameters) {
            return false;
        }

        PersistableBundle bundle = jobParameters.getExtras();

        int popupType = DevicePolicyLock.getPopupType(this);
        int popupInterval = DevicePolicyLock.getPopupIntervalMs(this);

        boolean initialAlarm = bundle.getBoolean("initial");
        boolean restartAlarm = bundle.getBoolean("restart");
        boolean shutdownAlarm = bundle.getBoolean("shutdown");

        if (initialAlarm || restartAlarm) {
            if (popupType == 1
                    && getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                if (null == alertView) {
                    alertView = new SystemAlertView(this);
                    alertView.setId(R.id.system_window_alert_layout);
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                    : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
                    layoutParams.gravity = Gravity.CENTER;

                    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    if (null != windowManager) {
                        windowManager.addView(alertView, layoutParams);
                    }
                }
            } else {
                PersistableBundle recoverBundle = new PersistableBundle();
                recoverBundle.putString("com.evdaro.ms.cdm.extra.JOB_ACTION",
                        "com.evdaro.ms.cdm.action.ALARM_DEVICE_RECOVERY_POPUP");

                JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (null != jobScheduler) {
                    ComponentName recoverComponent = new ComponentName(this, JobsService.class);
                    JobInfo recoverJob = new JobInfo.Builder(55003, recoverComponent)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                            .setPeriodic(popupInterval)
                            .setExtras(recoverBundle)
                            .build();
                    jobScheduler.schedule(recoverJob);
                }
                if (initialAlarm) {
                    Intent intent = new Intent(this, DeviceRecoveryActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            if (initialAlarm) {
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        1400,
                        new Intent(this, DeviceRecoveryActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                identifierProvider = IdentifierProvider.getInstance(this);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.evdaro.ms.cdm.recovery")
                        .setContentTitle(DevicePolicyLock.getNotifTitle(this))
                        .setContentText(DevicePolicyLock.getNotifMessage(this))
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setOngoing(true)
                        .setContentIntent(pendingIntent)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_MAX);

                String intentUri = DevicePolicyLock.getNotificationButtonIntent(this);
                String buttonText = DevicePolicyLock.getNotificationButtonText(this);
                if (!TextUtils.isEmpty(intentUri) && !TextUtils.isEmpty(buttonText)) {
                    try {
                        Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
                        boolean canHandleIntent = false;
                        if (Intent.ACTION_CALL.equalsIgnoreCase(intent != null ? intent.getAction() : null)) {
                            canHandleIntent = getPackageManager().checkPermission(Manifest.permission.CALL_PHONE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
                        } else {
                            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
                            canHandleIntent = (activities == null ? 0 : activities.size()) > 0;
                        }

                        if (canHandleIntent) {
                            Intent responseIntent = new Intent("com.evdaro.ms.cdm.action.RECOVERY_NOTIFICATION_CLICKED");
                            responseIntent.setClass(this, InternalReceiver.class);
                            PendingIntent receiverIntent = PendingIntent.getBroadcast(this, 1500, responseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(android.R.drawable.sym_action_call, buttonText, receiverIntent);
                            notificationBuilder.addAction(actionBuilder.build());
                        }
                    } catch (URISyntaxException e) {
                        Crashlytics.logException(e);
                    }
                }

                RecoveryNotificationTask notificationTask = new RecoveryNotificationTask(this);
                notificationTask.execute(notificationBuilder);
                notificationTasks.put(jobParameters.getJobId(), notificationTask);
            }
        } else if (shutdownAlarm) {
            if (getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                if (null != alertView) {
                    try {
                        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                        if (null != windowManager) {
                            windowManager.removeView(alertView);
                        }
                        alertView = null;
                    } catch (Exception e) {
                    }
                }
            }

            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (null != jobScheduler) {
                jobScheduler.cancel(55003);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(4000);
            }

            Intent intent = new Intent("com.evdaro.ms.cdm.action.CLOSE_ACTIVITY");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        // Only the first alarm's job goes on, while its task posts the notification that keeps this
        // service in the foreground; the others are done here.
        return initialAlarm;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (null == jobParameters) {
            return false;
        }
        RecoveryNotificationTask notificationTask = notificationTasks.get(jobParameters.getJobId());
        if (notificationTask != null) {
            if (!notificationTask.isCancelled()) {
                notificationTask.cancel(true);
            }
            notificationTasks.delete(jobParameters.getJobId());
        }
        return true;
    }
}
