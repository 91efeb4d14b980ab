package com.evdaro.ms.cdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobService;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evdaro.ms.cdm.recovery.DevicePolicyLock;
import com.evdaro.ms.cdm.recovery.DeviceRecoveryActivity;
import com.evdaro.ms.cdm.recovery.DeviceUnlockActivity;
import com.evdaro.ms.cdm.recovery.SystemAlertView;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.service.Carrier;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.android.controller.ActivityController;

/** The server's health record locks the device, shows its recovery texts, and the unlock is reported. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    @Rule
    public final Carrier carrier = new Carrier();
    private AccessToken token;
    private JobScheduler jobs;

    @Before
    public void setUp() throws Exception {
        token = carrier.token("cdm", "bearer");
        jobs = Jobs.scheduler();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void lockedHealthShowsTheServersTextsInPopupNotificationAndScreen() throws Exception {
        carrier.server.health.put(Carrier.MEID, Map.of("lockState", 1L, "popupType", 1L, "title", "Device restricted",
                "subtitle", "Payment overdue", "message", "Pay now to keep <b>service</b>",
                "notifTitle", "Service restricted", "notifMessage", "Call care to restore service"));
        assertTrue(DevicePolicyLock.fetchAndApplyHealth(token, carrier.app));
        Jobs.run(55002);

        View popup = ((ShadowWindowManagerImpl) Shadow.extract(carrier.app.getSystemService(WindowManager.class))).getViews().get(0);
        assertTrue(popup instanceof SystemAlertView);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) popup.getLayoutParams()).type);
        assertEquals("Payment overdue", text(popup, R.id.recovery_sub_title));
        assertEquals("Pay now to keep <b>service</b>", text(popup, R.id.recovery_message));
        Notification n = shadowOf(carrier.app.getSystemService(NotificationManager.class)).getNotification(4000);
        assertEquals("Service restricted", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().startsWith("Call care to restore service"));

        DeviceRecoveryActivity screen = Robolectric.buildActivity(DeviceRecoveryActivity.class).setup().get();
        assertEquals("Device restricted", text(screen.getActionBar().getCustomView(), R.id.title_text));
        assertEquals("Payment overdue", text(screen.findViewById(android.R.id.content), R.id.recovery_sub_title));
        assertEquals("Pay now to keep service", text(screen.findViewById(android.R.id.content), R.id.recovery_message));
        // The state in force is reported, and the device's locations while locked.
        assertEquals(1, jobs.getPendingJob(55004).getExtras().getInt("com.evdaro.ms.cdm.extra.DEVICE_STATE"));
        assertNotNull(jobs.getPendingJob(55005));

        // The job that lifts the lock runs in another instance of the service, and takes the popup down.
        carrier.server.health.put(Carrier.MEID, Map.of("lockState", 0L));
        assertTrue(DevicePolicyLock.fetchAndApplyHealth(token, carrier.app));
        Jobs.run(55002);
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(carrier.app.getSystemService(WindowManager.class))).getViews().contains(popup));
    }

    @Test
    public void unlockTakesOnlyThePassKeyAndTheUnlockIsReportedBack() throws Exception {
        carrier.server.health.put(Carrier.MEID, Map.of("lockState", 4L, "passKey", "2468"));
        assertTrue(DevicePolicyLock.fetchAndApplyHealth(token, carrier.app));
        DeviceRecoveryActivity screen = Robolectric.buildActivity(DeviceRecoveryActivity.class).setup().get();
        for (String typed : new String[] {"1357", "2468"}) {
            shadowOf(screen).clickMenuItem(R.id.menu_unlock);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.unlock_password)).setText(typed);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (typed.equals("1357")) {
                assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
                assertNull(jobs.getPendingJob(55001));
            }
        }
        assertNotNull(jobs.getPendingJob(55001));

        // The user unlocked the screen while locked; then the server lifts the lock.
        carrier.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        carrier.server.health.put(Carrier.MEID, Map.of("lockState", 0L));
        assertTrue(DevicePolicyLock.fetchAndApplyHealth(token, carrier.app));
        Intent unlock = shadowOf(carrier.app).getNextStartedActivity();
        shadowOf(carrier.app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        DeviceUnlockActivity unlocked = Robolectric.buildActivity(DeviceUnlockActivity.class, unlock).setup().get();
        assertEquals("2468", ((TextView) unlocked.findViewById(R.id.unlock_password)).getText().toString());
        unlocked.findViewById(R.id.primary_action).performClick();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(unlocked).getNextStartedActivity().getAction());

        int state = jobs.getPendingJob(55004).getExtras().getInt("com.evdaro.ms.cdm.extra.DEVICE_STATE");
        assertTrue(DevicePolicyLock.reportLockState(token, carrier.app, state));
        assertTrue(DevicePolicyLock.reportLockState(token, carrier.app, state));
        assertEquals("[{lockState=0, userUnlockedWhileLocked=true}, {lockState=0, userUnlockedWhileLocked=false}]",
                carrier.server.lockReports.get(Carrier.MEID).toString());
    }

    @Test
    public void popupAsAScreenComesBackByItsAlarmAndClosesWhenTheLockIsLifted() throws Exception {
        carrier.server.health.put(Carrier.MEID, Map.of("lockState", 1L, "popupInterval", 30L));
        assertTrue(DevicePolicyLock.fetchAndApplyHealth(token, carrier.app));
        Jobs.run(55002);
        assertEquals(DeviceRecoveryActivity.class.getName(), shadowOf(carrier.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(30 * 60_000, jobs.getPendingJob(55003).getIntervalMillis());
        // The alarm's job needs no token: it shows the screen again and finishes.
        JobService alarm = Jobs.run(55003);
        assertTrue(shadowOf(alarm).getIsJobFinished());
        assertEquals(DeviceRecoveryActivity.class.getName(), shadowOf(carrier.app).getNextStartedActivity().getComponent().getClassName());

        ActivityController<DeviceRecoveryActivity> screen = Robolectric.buildActivity(DeviceRecoveryActivity.class).setup();
        // An app that lacks this app's permission cannot close the screen.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(carrier.app.getPackageManager()).installPackage(other);
        carrier.app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.evdaro.ms.cdm.action.CLOSE_ACTIVITY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.get().isFinishing());
        carrier.server.health.put(Carrier.MEID, Map.of("lockState", 0L));
        assertTrue(DevicePolicyLock.fetchAndApplyHealth(token, carrier.app));
        Jobs.run(55002);
        assertFalse(Jobs.running);
        assertNull(jobs.getPendingJob(55003));
        assertNull(shadowOf(carrier.app.getSystemService(NotificationManager.class)).getNotification(4000));
        assertTrue(screen.get().isFinishing());
    }
}
