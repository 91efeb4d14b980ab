package com.evdaro.ms.cdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its manifest, and the boot broadcast schedules the boot jobs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void bootCompletedSchedulesMetricsHealthAndConfiguration() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CdmApplication);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo metrics = scheduler.getPendingJob(55000);
        assertNotNull(metrics);
        assertEquals("com.evdaro.ms.cdm.action.REPORT_METRICS",
                metrics.getExtras().getString("com.evdaro.ms.cdm.extra.JOB_ACTION"));
        assertEquals(JobsService.class.getName(), metrics.getService().getClassName());
        assertNotNull(scheduler.getPendingJob(55001));
        // ConfigurationReceiver enqueues its configuration work under job 2002.
        assertNotNull(scheduler.getPendingJob(2002));
    }
}
