package com.evdaro.ms.smf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evdaro.ms.smf.OAuthTokenClient;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.oauth.TokenStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Client-credentials tokens through OAuthTokenClient, kept in TokenStore, and revoked. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = UsimShadow.class)
public class OAuthTokenTest {
    @Rule
    public final Carrier carrier = new Carrier();

    @Test
    public void storesTheIssuedTokenAndRevokesIt() throws Exception {
        AccessToken signed = carrier.token("cdm", "spws", "access_device_info");
        AccessToken bearer = carrier.token("web", "bearer", "access_device_info", "access_deg_info");
        assertEquals("spws", signed.getTokenType());
        assertEquals("bearer", bearer.getTokenType());
        assertTrue(bearer.hasScope("access_deg_info") && !signed.hasScope("access_deg_info"));
        assertEquals(signed.getAccessToken(),
                TokenStore.getInstance(carrier.app).getByGrantType("client_credentials").getAccessToken());

        assertTrue(carrier.send(1, "smf_transaction_id", 1, "smf_oauth_client_id", "cdm",
                "smf_oauth_client_secret", "cdm-secret", "smf_oauth_token", signed.toJsonString()).getBoolean("success"));
        // The server no longer takes the revoked token; the other one still works.
        assertEquals("6 invalid_token", Carrier.error(carrier.send(0, "smf_transaction_id", 0,
                "smf_oauth_token", signed.toJsonString())));
        assertEquals(Carrier.MDN, carrier.send(0, "smf_transaction_id", 0,
                "smf_oauth_token", bearer.toJsonString()).getString("mdn"));
    }

    @Test
    public void refusesARequestWithoutGrantTypeAndAWrongSecret() throws Exception {
        carrier.server.addClient("cdm", "cdm-secret", "spws", "hmac-sha-1");
        assertEquals("3 smf_oauth_grant_type", Carrier.error(carrier.send(1, "smf_transaction_id", 0,
                "smf_oauth_client_id", "cdm", "smf_oauth_client_secret", "cdm-secret")));
        OAuthTokenClient client = new OAuthTokenClient(carrier.app).setClientId("cdm").setClientSecret("wrong");
        GenericErrorException e = assertThrows(GenericErrorException.class, client::requestClientCredentialsToken);
        assertEquals(6, e.getError().getErrors().get(0).code);
    }
}
