package com.evdaro.ms.cdm;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evdaro.ms.smf.service.Carrier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JobsService's token jobs, which take their client id and secret from NativeHelper. */
@RunWith(RobolectricTestRunner.class)
public class JobsServiceTest {
    @Rule
    public final Carrier carrier = new Carrier();

    @Test
    public void bootJobsEndWithoutFinishingWhenTheNativeCredentialsCannotBeRead() throws Exception {
        carrier.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The native library "cdm" is not here: the task fails before any request, returns no
        // job, and the job is neither finished nor rescheduled.
        for (int job : new int[] {55000, 55001}) {
            assertFalse(shadowOf(Jobs.run(job)).getIsJobFinished());
        }
    }
}
