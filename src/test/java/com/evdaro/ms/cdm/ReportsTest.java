package com.evdaro.ms.cdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evdaro.ms.cdm.events.MetricManager;
import com.evdaro.ms.cdm.notifications.NotificationHelper;
import com.evdaro.ms.cdm.recovery.DevicePolicyLock;
import com.evdaro.ms.smf.SprintSmfClient;
import com.evdaro.ms.smf.core.IdentifierProvider;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.service.Carrier;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** What the device reports to the server behind the jobs' token, metrics and locations. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    @Rule
    public final Carrier carrier = new Carrier();
    private AccessToken token;

    @Before
    public void setUp() throws Exception {
        token = carrier.token("cdm", "bearer");
    }

    @Test
    public void queuedLockAndNotificationMetricsAreSentOnceAndKeptWhileRefused() throws Exception {
        carrier.server.health.put(Carrier.MEID, Map.of("lockState", 1L, "notificationButtonText", "Call care",
                "notificationButtonIntent", "intent:8005550199#Intent;scheme=tel;action=android.intent.action.CALL;end"));
        assertTrue(DevicePolicyLock.fetchAndApplyHealth(token, carrier.app));
        Jobs.run(55002);
        // The recovery notification's button pressed twice queues one lock metric; a shown notification one more.
        Notification.Action call = shadowOf(carrier.app.getSystemService(NotificationManager.class)).getNotification(4000).actions[0];
        assertEquals("Call care", call.title.toString());
        call.actionIntent.send();
        call.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NotificationHelper.showNotification(carrier.app, IdentifierProvider.getInstance(carrier.app),
                new JSONObject("{\"notificationId\":\"n1\",\"contentTitle\":\"Bill ready\",\"contentMessage\":\"Your bill\"}")));
        assertNotNull(Jobs.scheduler().getPendingJob(55000));

        MetricManager metrics = MetricManager.getInstance(carrier.app);
        SprintSmfClient client = SprintSmfClient.getInstance(carrier.app);
        File queue = new File(carrier.app.getFilesDir(), "metrics.json");
        AccessToken unknown = AccessToken.fromJsonString(carrier.app,
                token.toJsonString().replace(token.getAccessToken(), "unknown"));
        assertThrows(RecoverableAuthException.class, () -> metrics.sendMetrics(unknown, client));
        assertTrue(queue.exists());

        assertTrue(metrics.sendMetrics(token, client));
        assertTrue(metrics.sendMetrics(token, client));
        assertEquals(2, carrier.server.metrics.size());
        String sent = carrier.server.metrics.toString();
        assertTrue(sent, sent.contains("metricType=lock") && sent.contains("actionPerformed=notification_pressed")
                && sent.contains("actionStatus=true") && sent.contains("metricType=notification") && sent.contains("notificationId=n1"));
        assertFalse(queue.exists());
    }

    @Test
    public void theLastLocationFixIsReportedFromLocationManager() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.95);
        fix.setLongitude(-94.63);
        fix.setTime(1_700_000_000_000L);
        fix.setAccuracy(12f);
        ShadowLocationManager locations = shadowOf(carrier.app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        assertTrue(DevicePolicyLock.reportLocations(token, carrier.app));
        assertEquals("{type=0, latitude=38.95, longitude=-94.63, reportedTime=1700000000000, accuracy=12, provider=gps, "
                + "simOperator=310120, networkOperator=310120}", carrier.server.locationReports.get(Carrier.MEID).get(0).toString());
    }
}
