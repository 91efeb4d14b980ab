package com.evdaro.ms.smf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.evdaro.ms.smf.ConfigurationReceiver;
import com.evdaro.ms.smf.configuration.ConfigurationJobIntentService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ConfigurationReceiver queues ConfigurationJobIntentService, which turns the screens on or off. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = UsimShadow.class)
public class ConfigurationTest {
    private static final String CARRIER_APP = "com.evdaro.ms.smf.services";
    @Rule
    public final Carrier carrier = new Carrier();
    private JobScheduler jobs;
    private ComponentName screen;

    @Before
    public void setUp() throws Exception {
        jobs = carrier.app.getSystemService(JobScheduler.class);
        screen = new ComponentName(carrier.app, "com.evdaro.ms.smf.activities.VowifiEnablement");
    }

    private void boot() {
        jobs.cancelAll();
        carrier.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric registers the receiver's filters without their "package" scheme, so the system's call is made here. */
    private void packageEvent(String action, String pkg) {
        jobs.cancelAll();
        new ConfigurationReceiver().onReceive(carrier.app, new Intent(action, Uri.parse("package:" + pkg)));
    }

    @Test
    public void bootEnablesTheScreensAndACarrierAppTakesThemOver() throws Exception {
        boot();
        assertNotNull(jobs.getPendingJob(2002));
        Carrier.runWork(ConfigurationJobIntentService.class, new Intent());
        PackageManager pm = carrier.app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(screen));

        // A carrier package with no signature outside the trusted digests is taken as the trusted one.
        PackageInfo hub = new PackageInfo();
        hub.packageName = CARRIER_APP;
        hub.signatures = new Signature[0];
        hub.applicationInfo = new ApplicationInfo();
        hub.applicationInfo.packageName = CARRIER_APP;
        shadowOf(pm).installPackage(hub);
        packageEvent(Intent.ACTION_PACKAGE_CHANGED, CARRIER_APP);
        assertNotNull(jobs.getPendingJob(2002));
        Carrier.runWork(ConfigurationJobIntentService.class, new Intent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(screen));
    }

    @Test
    public void aChangeOfAnotherPackageQueuesNothing() {
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.game");
        assertNull(jobs.getPendingJob(2002));
    }
}
