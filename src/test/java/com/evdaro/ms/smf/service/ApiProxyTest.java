package com.evdaro.ms.smf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evdaro.ms.smf.SprintSmfClient;
import com.evdaro.ms.smf.account.AccountInfo;
import com.evdaro.ms.smf.account.AccountManager;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.subscriber.Subscriber;
import com.evdaro.ms.smf.subscriber.SubscriberManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The API proxy (what=3) under SprintSmfClient, SubscriberManager and AccountManager. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = UsimShadow.class)
public class ApiProxyTest {
    @Rule
    public final Carrier carrier = new Carrier();
    private AccessToken token;

    @Before
    public void setUp() throws Exception {
        carrier.server.addOption("code", "INTL", "desc", "International calls", "recurringCharge", "5.00", "category", "voice")
                .addOption("code", "HOTSPOT", "desc", "Mobile hotspot", "recurringCharge", "10.00", "category", "data");
        // An SPWS token: the server checks the signature of every call.
        token = carrier.token("smf", "spws", "access_device_info");
    }

    @Test
    public void subscriberAndAccountCallsGoOutSignedWithTheDevicesIdentifiers() throws Exception {
        SubscriberManager subscribers = SubscriberManager.getInstance(carrier.app);
        Subscriber line = subscribers.getSubscriber(token);
        assertEquals(Carrier.MDN, line.toJson().getString("mdn"));

        assertEquals(2, subscribers.getSubscriberOptions(token).size());
        assertEquals("HOTSPOT", subscribers.addSoc(token, "HOTSPOT").toJson().getString("socCode"));
        assertEquals(1, subscribers.getSubscriberOptions(token).size());
        assertTrue(subscribers.swapDevice(token, Carrier.MDN));

        List<AccountInfo> accounts = AccountManager.getInstance(carrier.app).getAccounts(token);
        assertEquals(1, accounts.size());
        assertTrue(accounts.get(0).toString(), accounts.get(0).toString().contains(Carrier.BAN));
        List<Subscriber> lines = AccountManager.getInstance(carrier.app).getSubscribers(token, Carrier.BAN);
        assertEquals(Carrier.MDN, lines.get(0).toJson().getString("mdn"));

        // A path placeholder is filled in with the device's identifier.
        JSONObject health = SprintSmfClient.getInstance(carrier.app)
                .sendAuthenticatedRequest(token, 0, "/smf/2.0/devices/{deviceId}/health", null);
        assertEquals(Carrier.MEID, health.getJSONObject("data").getString("deviceId"));
    }

    @Test
    public void rateLimitAnswerLocksTheClientOut() throws Exception {
        carrier.server.setRateLimit(1, 60_000);
        SprintSmfClient client = SprintSmfClient.getInstance(carrier.app);
        client.sendAuthenticatedRequest(token, 0, "/smf/2.0/accounts", null);
        GenericErrorException limited = assertThrows(GenericErrorException.class,
                () -> client.sendAuthenticatedRequest(token, 0, "/smf/2.0/accounts", null));
        assertEquals(7, limited.getError().getErrors().get(0).code);
        // Locked out until the server's reset time: the next call fails before it is sent.
        carrier.server.setRateLimit(100, 60_000);
        assertThrows(GenericErrorException.class, () -> client.sendAuthenticatedRequest(token, 0, "/smf/2.0/accounts", null));
    }

    @Test
    public void missingIdentifierForAPlaceholderIsError3() {
        MissingParameterException e = assertThrows(MissingParameterException.class, () -> SprintSmfClient
                .getInstance(carrier.app).sendAuthenticatedRequest(token, 0, "/smf/2.0/subscribers/{nai}", null));
        assertEquals(3, e.getError().getErrors().get(0).code);
        assertEquals("cdma_nai", e.getError().getErrors().get(0).message);
    }
}
