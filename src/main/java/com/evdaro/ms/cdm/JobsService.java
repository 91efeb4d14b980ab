/*
 * Runs scheduled jobs by reading an action string from each job's extras and handling it on a
 * background AsyncTask. onStartJob starts one ActionTask per job and stores it by job id in
 * runningTasks, so onStopJob can cancel it. Network actions reuse or request a client-credentials
 * token from TokenStore. They then call a DevicePolicyLock or MetricManager operation and retry
 * once with a fresh token after an auth failure. A failed health check or health update marks the
 * job for rescheduling. The two recovery actions do nothing in the background; they start
 * activities from onPostExecute on the main thread, and then the job is reported finished.
 */
package com.evdaro.ms.cdm;

import android.Manifest;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.evdaro.ms.cdm.events.LockMetric;
import com.evdaro.ms.cdm.events.MetricManager;
import com.evdaro.ms.cdm.recovery.DeviceRecoveryActivity;
import com.evdaro.ms.cdm.recovery.DevicePolicyLock;
import com.evdaro.ms.smf.OAuthTokenClient;
import com.evdaro.ms.smf.SprintSmfClient;
import com.evdaro.ms.smf.proxy.ProxyManager;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.oauth.TokenStore;

import java.lang.ref.WeakReference;

public class JobsService extends JobService {
    private static final String TAG = "CDM_" + JobsService.class.getSimpleName();
    /**
     * Tasks keyed by job id, touched only from onStartJob and onStopJob, both of which run on the
     * main thread. An entry is removed only when its job is stopped.
     */
    private final SparseArray<ActionTask> runningTasks = new SparseArray<ActionTask>();
    /**
     * Set in onCreate, which runs before any job starts, and read by reportMetrics through the
     * task's service reference.
     */
    private SprintSmfClient authClient;

    /**
     * Runs one job: runJob runs in the background, then handlePostExecute or handleCancelled runs
     * on the main thread, and each of those reports the job finished.
     */
    private static class ActionTask extends AsyncTask<JobParameters, Void, JobParameters> {

        /**
         * Held weakly so a pending task does not keep a destroyed service alive; every step
         * returns early once the reference has been cleared.
         */
        private final WeakReference<JobsService> serviceRef;
        /**
         * Set by runJob only for the two health actions and passed to jobFinished; it stays false
         * for every other action.
         */
        private boolean needsReschedule = false;

        ActionTask(JobsService context) {

            /* make sure to use the weak reference to the context */
            serviceRef = new WeakReference<JobsService>(context);
        }

        /**
         * Returns the first parameter so the main-thread callbacks can finish that job. It returns
         * null when no parameters were given or the service is gone, and then nothing calls
         * jobFinished.
         */
        protected JobParameters runJob(JobParameters... params) {
            if(params != null && params.length > 0) {
                if(serviceRef.get() == null) {
                    return null;
                }
                JobsService service = serviceRef.get();

                // Get extras and action from parameters.
                PersistableBundle extras = params[0].getExtras();
                // The empty default keeps null out of the string switch, which would throw. A
                // missing or unknown action matches no case, and the job is still returned and
                // finished.
                String action = extras.getString("com.evdaro.ms.cdm.extra.JOB_ACTION", "");

                // Execute action.
                switch(action) {
                    case "com.evdaro.ms.cdm.action.PROCESS_DEVICE_HEALTH_CHECK":
                        // Reschedule when the check did not succeed, for example when no token
                        // could be obtained or both attempts failed.
                        needsReschedule = !checkDeviceHealth(service.getApplicationContext());
                        break;
                    case "com.evdaro.ms.cdm.action.REPORT_METRICS":
                        reportMetrics(service);
                        break;
                    case "com.evdaro.ms.cdm.action.SET_DEVICE_ADMIN":
                        DevicePolicyLock.ensureDeviceAdmin(serviceRef.get());
                        break;
                    case "com.evdaro.ms.cdm.action.UPDATE_DEVICE_LOCATION":
                        updateDeviceLocation(service.getApplicationContext());
                        break;
                    case "com.evdaro.ms.cdm.action.UPDATE_DEVICE_HEALTH":
                        // Passes -1 when the job carries no state extra.
                        needsReschedule = !updateDeviceHealth(service.getApplicationContext(), extras.getInt("com.evdaro.ms.cdm.extra.DEVICE_STATE", -1));
                        break;
                }

                // The recovery popup and notification-click actions match no case above and reach
                // this return untouched; their work happens after execution.
                return params[0];
            }
            return null;
        }

        /**
         * Runs instead of handlePostExecute after a cancel, and still reports the job finished
         * with the current reschedule flag, which stays false if runJob had not yet set it.
         */
        protected void handleCancelled(JobParameters job) {
            super.onCancelled(job);

            if(serviceRef.get() == null) {
                return;
            }
            JobsService service = serviceRef.get();
            if(job != null) {
                service.jobFinished(job, needsReschedule);
            }
        }

        protected void handlePostExecute(JobParameters job) {
            super.onPostExecute(job);

            if(serviceRef.get() == null) {
                return;
            }
            JobsService service = serviceRef.get();
            if(job != null) {
                String jobAction = job.getExtras().getString("com.evdaro.ms.cdm.extra.JOB_ACTION", "");
                boolean didAction = false;
                switch(jobAction) {
                    case "com.evdaro.ms.cdm.action.ALARM_DEVICE_RECOVERY_POPUP":
                        // Only show the popup while it is still required and no call is in progress.
                        if((DevicePolicyLock.getLockState(serviceRef.get()) & 1) == 1) {
                            TelephonyManager telephonyManager = (TelephonyManager)serviceRef.get().getSystemService(Context.TELEPHONY_SERVICE);
                            // A missing TelephonyManager counts as idle, so the popup is still
                            // shown when no telephony service is returned.
                            if(telephonyManager == null || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                                try {
                                    Intent intent = new Intent(serviceRef.get(), DeviceRecoveryActivity.class);
                                    // An activity started from a service context needs a new task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    serviceRef.get().startActivity(intent);
                                } catch(Exception e) {
                                    // A failure to start the popup is logged, and the job still
                                    // finishes below.
                                    Crashlytics.logException(e);
                                }
                            }
                        }
                        break;
                    case "com.evdaro.ms.cdm.action.RECOVERY_NOTIFICATION_CLICKED":
                        // Only act on the notification while the device is still in a lock state.
                        if(DevicePolicyLock.getLockState(serviceRef.get()) != 0) {
                            try {
                                // The target is stored as an intent URI and parsed each time. A
                                // malformed URI throws, is logged, and leaves didAction false.
                                Intent intent = Intent.parseUri(DevicePolicyLock.getNotificationButtonIntent(serviceRef.get()), Intent.URI_INTENT_SCHEME);
                                // Adds NEW_TASK only when the parsed intent lacks it, for the same
                                // service-context reason as the popup.
                                if((intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK)) != Intent.FLAG_ACTIVITY_NEW_TASK) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                if(Intent.ACTION_CALL.equalsIgnoreCase(intent.getAction())) {
                                    // A call intent is started only when CALL_PHONE is granted;
                                    // when it is denied, nothing starts and didAction stays false.
                                    if(serviceRef.get().getPackageManager().checkPermission(Manifest.permission.CALL_PHONE, serviceRef.get().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                                        serviceRef.get().startActivity(intent);
                                        didAction = true;
                                    }
                                } else {
                                    serviceRef.get().startActivity(intent);
                                    didAction = true;
                                }
                                // Closes system dialogs such as the notification shade, even when
                                // the call intent was skipped for lack of permission.
                                serviceRef.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                            } catch(Exception e) {
                                Crashlytics.logException(e);
                            }
                        }

                        // Record that the notification was pressed and whether its action was performed.
                        MetricManager.getInstance(serviceRef.get()).addMetric(new LockMetric().setTimestamp(System.currentTimeMillis()).setLockMetricType(1).setActionPerformed("notification_pressed").setActionStatus(didAction));
                        break;
                }
                // Reached for any action when the job parameter is non-null, so every such job is
                // finished here.
                service.jobFinished(job, needsReschedule);
            }
        }

        /**
         * Returns the result of reporting locations, or false when no token can be obtained or the
         * report throws anything other than an auth exception. The loop tries at most twice, so a
         * replacement token requested after the second auth failure is not used.
         */
        private boolean updateDeviceLocation(Context context) {
            // The client id and secret are read from the native library under keys 6 and 2.
            OAuthTokenClient client = new OAuthTokenClient(context).setClientId(NativeHelper.getString(context, 6)).setClientSecret(NativeHelper.getString(context, 2));
            TokenStore store = TokenStore.getInstance(context);
            AccessToken token = store.getByGrantType("client_credentials");
            if(token == null) {
                try {
                    // The boolean argument is true when ProxyManager reports no network available.
                    token = client.requestClientCredentialsToken(!ProxyManager.getInstance(context).isNetworkAvailable());
                } catch(GenericErrorException exc) {
                    Crashlytics.logException(exc);
                    return false;
                }
            }
            // The first pass uses the stored or newly requested token, the second a token
            // requested after an auth failure. A null token skips its pass, so a null from the
            // token request ends in false.
            for(int i = 0; i < 2; i++) {
                if(token != null) {
                    try {
                        return DevicePolicyLock.reportLocations(token, context);
                    } catch(UnrecoverableAuthException ex) {
                        // Drops the rejected token so later jobs do not pick it up from the store.
                        store.removeToken(token);
                        try {
                            token = client.requestClientCredentialsToken(!ProxyManager.getInstance(context).isNetworkAvailable());
                        } catch(GenericErrorException exc) {
                            Crashlytics.logException(exc);
                            return false;
                        }
                    } catch(RecoverableAuthException ex) {
                        store.removeToken(token);
                        try {
                            token = client.requestClientCredentialsToken(!ProxyManager.getInstance(context).isNetworkAvailable());
                        } catch(GenericErrorException exc) {
                            Crashlytics.logException(exc);
                            return false;
                        }
                    } catch(Exception ex) {
                        Crashlytics.logException(ex);
                        return false;
                    }
                }
            }
            return false;
        }

        /**
         * Follows the same token and retry flow as updateDeviceLocation but reports the given lock
         * state; a false result makes runJob reschedule the job.
         */
        private boolean updateDeviceHealth(Context context, int state) {
            OAuthTokenClient client = new OAuthTokenClient(context).setClientId(NativeHelper.getString(context, 6)).setClientSecret(NativeHelper.getString(context, 2));
            TokenStore store = TokenStore.getInstance(context);
            AccessToken token = store.getByGrantType("client_credentials");
            if(token == null) {
                try {
                    token = client.requestClientCredentialsToken(!ProxyManager.getInstance(context).isNetworkAvailable());
                } catch(GenericErrorException exc) {
                    Crashlytics.logException(exc);
                    return false;
                }
            }
            for(int i = 0; i < 2; i++) {
                if(token != null) {
                    try {
                        return DevicePolicyLock.reportLockState(token, context, state);
                    } catch(UnrecoverableAuthException ex) {
                        store.removeToken(token);
                        try {
                            token = client.requestClientCredentialsToken(!ProxyManager.getInstance(context).isNetworkAvailable());
                        } catch(GenericErrorException exc) {
                            Crashlytics.logException(exc);
                            return false;
                        }
                    } catch(RecoverableAuthException ex) {
                        store.removeToken(token);
                        try {
                            token = client.requestClientCredentialsToken(!ProxyManager.getInstance(context).isNetworkAvailable());
                        } catch(GenericErrorException exc) {
                            Crashlytics.logException(exc);
                            return false;
                        }
                    } catch(Exception ex) {
                        Crashlytics.logException(ex);
                        return false;
                    }
                }
            }
            return false;
        }

        /**
         * Follows the same token and retry flow, but token requests take no network argument and
         * sending uses the service's authClient. runJob ignores the result, so metric jobs are not
         * rescheduled.
         */
        private boolean reportMetrics(JobsService service) {
            OAuthTokenClient client = new OAuthTokenClient(service.getApplicationContext()).setClientId(NativeHelper.getString(service.getApplicationContext(), 6)).setClientSecret(NativeHelper.getString(service.getApplicationContext(), 2));
            TokenStore store = TokenStore.getInstance(service.getApplicationContext());
            AccessToken token = store.getByGrantType("client_credentials");
            if(token == null) {
                try {
                    token = client.requestClientCredentialsToken();
                } catch(GenericErrorException exc) {
                    Crashlytics.logException(exc);
                    return false;
                }
            }
            MetricManager metricManager = MetricManager.getInstance(service.getApplicationContext());
            for(int i = 0; i < 2; i++) {
                if(token != null) {
                    try {
                        return metricManager.sendMetrics(token, service.authClient);
                    } catch(UnrecoverableAuthException ex) {
                        store.removeToken(token);
                        try {
                            token = client.requestClientCredentialsToken();
                        } catch(GenericErrorException exc) {
                            Crashlytics.logException(exc);
                            return false;
                        }
                    } catch(RecoverableAuthException ex) {
                        store.removeToken(token);
                        try {
                            token = client.requestClientCredentialsToken();
                        } catch(GenericErrorException exc) {
                            Crashlytics.logException(exc);
                            return false;
                        }
                    } catch(Exception ex) {
                        Crashlytics.logException(ex);
                        return false;
                    }
                }
            }
            return false;
        }

        /**
         * Follows the same token and retry flow, fetching and applying health through
         * DevicePolicyLock; false here makes runJob reschedule the job.
         */
        private boolean checkDeviceHealth(Context context) {
            OAuthTokenClient client = new OAuthTokenClient(context).setClientId(NativeHelper.getString(context, 6)).setClientSecret(NativeHelper.getString(context, 2));
            TokenStore store = TokenStore.getInstance(context);
            AccessToken token = store.getByGrantType("client_credentials");
            if(token == null) {
                try {
                    token = client.requestClientCredentialsToken(!ProxyManager.getInstance(context).isNetworkAvailable());
                } catch(GenericErrorException exc) {
                    Crashlytics.logException(exc);
                    return false;
                }
            }
            for(int i = 0; i < 2; i++) {
                if(token != null) {
                    try {
                        return DevicePolicyLock.fetchAndApplyHealth(token, context);
                    } catch(UnrecoverableAuthException ex) {
                        store.removeToken(token);
                        try {
                            token = client.requestClientCredentialsToken(!ProxyManager.getInstance(context).isNetworkAvailable());
                        } catch(GenericErrorException exc) {
                            Crashlytics.logException(exc);
                            return false;
                        }
                    } catch(RecoverableAuthException ex) {
                        store.removeToken(token);
                        try {
                            token = client.requestClientCredentialsToken(!ProxyManager.getInstance(context).isNetworkAvailable());
                        } catch(GenericErrorException exc) {
                            Crashlytics.logException(exc);
                            return false;
                        }
                    } catch(Exception ex) {
                        Crashlytics.logException(ex);
                        return false;
                    }
                }
            }
            return false;
        }

        @Override
        protected JobParameters doInBackground(JobParameters... jobParameters) {
            return runJob(jobParameters);
        }

        @Override
        protected void onCancelled(JobParameters job) {
            handleCancelled(job);
        }

        @Override
        protected void onPostExecute(JobParameters job) {
            handlePostExecute(job);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        authClient = SprintSmfClient.getInstance(this);
    }

    /**
     * Returning true tells the scheduler the work goes on in the task, which must call
     * jobFinished. A null parameter is declined with false.
     */
    @Override
	public boolean onStartJob(JobParameters params) {
        if(params == null) {
            return false;
        }
        ActionTask task = new ActionTask(this);
        // execute and put both run on the main thread, so onPostExecute cannot run before the task
        // is stored.
        task.execute(params);
        runningTasks.put(params.getJobId(), task);
        return true;
	}

	/**
	 * Cancels the job's task if it is still tracked and forgets it. Returning true asks the
	 * scheduler to reschedule, even when no task was tracked.
	 */
	@Override
	public boolean onStopJob(JobParameters params) {
        if(params == null) {
            return false;
        }
        ActionTask task = runningTasks.get(params.getJobId());
        if(task != null) {
            if(!task.isCancelled()) {
                // cancel(true) may interrupt the worker thread; onCancelled then runs instead of
                // onPostExecute.
                task.cancel(true);
            }
            runningTasks.delete(params.getJobId());
        }
        return true;
	}
}
