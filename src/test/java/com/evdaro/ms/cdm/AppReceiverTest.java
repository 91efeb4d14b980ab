package com.evdaro.ms.cdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evdaro.ms.cdm.notifications.AssuranceActivity;
import com.evdaro.ms.cdm.notifications.DeviceNotificationActivity;
import com.evdaro.ms.cdm.notifications.DeviceNotificationWebActivity;
import com.evdaro.ms.smf.service.Carrier;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AppReceiver's broadcasts from the carrier app, its uid and payload encrypted as it sends them. */
@RunWith(RobolectricTestRunner.class)
public class AppReceiverTest {
    private static final int CARRIER_UID = 10123;
    private static final String BILL = "{\"notificationId\":\"n1\",\"contentTitle\":\"Bill ready\",\"contentMessage\":\"Your bill is ready\"}";
    private static final String ASSURANCE = "{\"notificationId\":\"n4\",\"contentType\":3,\"contentTitle\":\"Line secured\",\"contentMessage\":\"All is well\"}";
    @Rule
    public final Carrier carrier = new Carrier();

    @Before
    public void installCarrierApp() {
        PackageManager pm = carrier.app.getPackageManager();
        PackageInfo hub = new PackageInfo();
        hub.packageName = "com.evdaro.ms.smf.carrierhub";
        hub.signatures = new Signature[0];
        hub.applicationInfo = new ApplicationInfo();
        hub.applicationInfo.packageName = hub.packageName;
        shadowOf(pm).installPackage(hub);
        shadowOf(pm).setPackagesForUid(CARRIER_UID, hub.packageName);
    }

    /** TripleDES/ECB under the key that CipherHelper decrypts with, in hex. */
    private static String encrypt(String text) throws Exception {
        byte[] plain = text.getBytes();
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(new byte[24])));
        return HexFormat.of().formatHex(cipher.doFinal(Arrays.copyOf(plain, (plain.length + 7) / 8 * 8)));
    }

    private void send(String action, int uid, String payload) throws Exception {
        Intent intent = new Intent("com.evdaro.ms.cdm.action." + action).putExtra("key", encrypt(Integer.toString(uid)));
        carrier.app.sendBroadcast(payload == null ? intent : intent.putExtra("payload", encrypt(payload)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void simCarrierId(int id) {
        shadowOf(carrier.app.getSystemService(TelephonyManager.class)).setSimCarrierId(id);
    }

    /** Each notification's title, and the screen and title that its intent opens. */
    private Map<String, String> shown() {
        Map<String, String> screens = new TreeMap<>();
        for (Notification n : shadowOf(carrier.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            Intent opens = shadowOf(n.contentIntent).getSavedIntent();
            screens.put(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
                    opens.getComponent().getClassName() + ":" + opens.getStringExtra("smf_title"));
        }
        return screens;
    }

    @Test
    public void trustedCallerShowsEachNotificationAndSchedulesTheHealthCheck() throws Exception {
        simCarrierId(823);
        send("ADD_NOTIFICATION", CARRIER_UID, BILL);
        send("ADD_NOTIFICATION", CARRIER_UID, BILL.replace("n1", "n3").replace("Bill ready", "New phone shipped"));
        send("ADD_NOTIFICATION", CARRIER_UID, "{\"notificationId\":\"n2\",\"contentType\":2,\"contentTitle\":\"New plan\","
                + "\"notificationMessage\":\"See the offer\",\"url\":\"https://offers.example.com/plan\"}");
        send("ADD_NOTIFICATION", CARRIER_UID, ASSURANCE);
        assertEquals("{Bill ready=" + DeviceNotificationActivity.class.getName() + ":Bill ready"
                + ", Line secured=" + AssuranceActivity.class.getName() + ":Line secured"
                + ", New phone shipped=" + DeviceNotificationActivity.class.getName() + ":New phone shipped"
                + ", New plan=" + DeviceNotificationWebActivity.class.getName() + ":New plan}", shown().toString());
        // Each shown notification queues its "received" metric with the line's number.
        String metrics = new String(Files.readAllBytes(new File(carrier.app.getFilesDir(), "metrics.json").toPath()));
        assertTrue(metrics, metrics.split("\"phoneNumber\":\"" + Carrier.MDN + "\"", -1).length == 5);

        send("DEVICE_HEALTH_CHECK", CARRIER_UID, null);
        assertNotNull(Jobs.scheduler().getPendingJob(55001));
    }

    @Test
    public void untrustedCallerOrIncompletePayloadShowsNothing() throws Exception {
        send("ADD_NOTIFICATION", 10999, BILL);
        simCarrierId(120);
        send("ADD_NOTIFICATION", CARRIER_UID, ASSURANCE);
        send("ADD_NOTIFICATION", CARRIER_UID, BILL.replace("contentMessage", "disclaimerMessage"));
        send("DEVICE_HEALTH_CHECK", 10999, null);
        assertEquals("{}", shown().toString());
        assertNull(Jobs.scheduler().getPendingJob(55001));
    }
}
