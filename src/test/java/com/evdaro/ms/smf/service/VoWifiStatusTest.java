package com.evdaro.ms.smf.service;

import static org.junit.Assert.assertEquals;

import com.evdaro.ms.smf.VoWifiStatusClient;
import com.evdaro.ms.smf.oauth.AccessToken;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** VoWiFi status and the DEG token, through EAP-AKA between the SIM and the gateway. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = UsimShadow.class)
public class VoWifiStatusTest {
    @Rule
    public final Carrier carrier = new Carrier();

    @Test
    public void statusFollowsTheAddressGivenOnTheGatewaysPage() throws Exception {
        AccessToken token = carrier.token("wfc", "hawk", "access_deg_info");
        VoWifiStatusClient client = VoWifiStatusClient.getInstance(carrier.app);
        // A provisioned line with no emergency address yet.
        assertEquals(1, client.getVoWifiStatus(token, false));

        // The address page that the answer names, filled in as the user would.
        JSONObject vowifi = client.buildServiceRequest(token, "VoWiFi", false).getJSONObject("VoWiFi");
        HttpURLConnection page = (HttpURLConnection) new URL(vowifi.getString("AddrUpdate_URL")).openConnection();
        page.setDoOutput(true);
        try (OutputStream out = page.getOutputStream()) {
            out.write((vowifi.getString("AddrUpdate_POST_Data")
                    + "&street=1+Main+St&city=Overland+Park&state=KS&zip=66251&tc=accept").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, page.getResponseCode());
        assertEquals(0, client.getVoWifiStatus(token, true));
        // The DEG token is the one that the gateway issued to this SIM.
        assertEquals(vowifi.getString("AddrUpdate_POST_Data"), "token=" + carrier.send(2, "smf_transaction_id", 2,
                "smf_oauth_token", token.toJsonString()).getString("token"));
    }

    @Test
    public void refusesAServiceRequestWithoutServiceNameOrScope() throws Exception {
        AccessToken token = carrier.token("wfc", "bearer", "access_deg_info");
        assertEquals("3 service_name", Carrier.error(carrier.send(2, "smf_transaction_id", 1,
                "smf_oauth_token", token.toJsonString())));
        AccessToken other = carrier.token("other", "bearer", "access_device_info");
        assertEquals(-2, VoWifiStatusClient.getInstance(carrier.app).getVoWifiStatus(other, false));
    }
}
