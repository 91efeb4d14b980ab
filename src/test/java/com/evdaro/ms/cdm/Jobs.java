package com.evdaro.ms.cdm;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app's scheduled jobs as the system hands them to their service, and waits for their tasks. */
final class Jobs {
    static JobScheduler scheduler() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    }

    /** Whether the last job that {@link #run} started goes on after onStartJob. */
    static boolean running;

    /** Starts the pending job in a new instance of its service; returns the service once its tasks ran. */
    static JobService run(int jobId) throws Exception {
        JobInfo info = scheduler().getPendingJob(jobId);
        assertNotNull("job " + jobId, info);
        JobService service = Robolectric.buildService(
                Class.forName(info.getService().getClassName()).asSubclass(JobService.class)).create().get();
        running = service.onStartJob(new JobParameters(null, null, jobId, info.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        settle();
        return service;
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    static void settle() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
