/*
 * Requests OAuth 2.0 client-credentials tokens through the message-based client inherited from
 * SmfClientBase. The client id and secret must be set first; they are held in encrypted form
 * through CryptoUtil and decrypted only when the request bundle is built. Before sending,
 * requestToken calls ErrorMapper.checkBlockedUntil with the LockoutTimeStore. It passes error
 * responses to ErrorMapper.handleRateLimit and then throws. Parsed tokens are saved to TokenStore
 * unless storeTokens is false.
 */
package com.evdaro.ms.smf;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.oauth.TokenStore;
import com.evdaro.ms.smf.internal.net.CryptoUtil;
import com.evdaro.ms.smf.internal.net.ErrorMapper;

import org.json.JSONObject;

public class OAuthTokenClient extends SmfClientBase {

    private static final String tag = "SMF-" + OAuthTokenClient.class.getSimpleName();
    private final Context appContext;
    private final SprintSmfClient apiClient;
    private final LockoutTimeStore lockoutStore;
    private String clientId;
    private String clientSecret;
    private boolean storeTokens = true;

    public OAuthTokenClient(Context context) {
        super(context.getApplicationContext());
        this.appContext = context.getApplicationContext();
        this.apiClient = SprintSmfClient.getInstance(context);
        this.lockoutStore = LockoutTimeStore.getInstance(context);

        // By default, store tokens returned by server
        storeTokens = true;
    }

    /**
     * The delegated constructor first sets storeTokens to true, and this line then overrides it.
     */
    public OAuthTokenClient(Context context, boolean storeTokens) {
        this(context.getApplicationContext());
        this.storeTokens = storeTokens;
    }

    /**
     * Return client_credentials type access token for the application
     */
    public AccessToken requestClientCredentialsToken() throws GenericErrorException {
        // Only the client_credentials grant is requested, so the code, username and password are
        // null and are left out of the bundle.
        return requestToken("client_credentials", null, null, null, false);
    }

    public AccessToken requestClientCredentialsToken(boolean useOta) throws GenericErrorException {
        return requestToken("client_credentials", null, null, null, useOta);
    }

    /**
     * Set OAuth2.0 client Id
     *
     * @param clientId OAuth2.0 client id of the application
     * @return this client instance
     */
    public OAuthTokenClient setClientId(String clientId) {
        // The value is kept encrypted, and requestToken decrypts it again just before sending.
        this.clientId = CryptoUtil.encrypt(appContext, clientId);
        return this;
    }

    /**
     * Set OAuth2.0 client Password
     *
     * @param clientSecret OAuth2.0 client secret of the application
     * @return this client instance
     */
    public OAuthTokenClient setClientSecret(String clientSecret) {
        this.clientSecret = CryptoUtil.encrypt(appContext, clientSecret);
        return this;
    }


    private AccessToken requestToken(String grantType, String authorizationCode, String resourceOwnerUsername,
                                     String resourceOwnerPassword, boolean useOta) throws GenericErrorException {
        // Returns null rather than throwing when either credential is missing or empty.
        if(TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret)){
            // ClientID and ClientSecret must be set before using this method
            return null;
        }

        // request message for an OAuth token
        Message m = client.obtainMessage(1);
        Bundle data = new Bundle();
        // The transaction id is always 0 for these requests.
        data.putInt("smf_transaction_id", 0);
        data.putString("smf_oauth_client_id", CryptoUtil.decrypt(appContext, clientId));
        data.putString("smf_oauth_client_secret", CryptoUtil.decrypt(appContext, clientSecret));
        data.putString("smf_oauth_grant_type", grantType);
        if(!TextUtils.isEmpty(authorizationCode)) {
            data.putString("smf_oauth_code", authorizationCode);
        }

        if(!TextUtils.isEmpty(resourceOwnerUsername)) {
            data.putString("smf_oauth_username", resourceOwnerUsername);
        }

        if(!TextUtils.isEmpty(resourceOwnerPassword)) {
            data.putString("smf_oauth_password", resourceOwnerPassword);
        }

        int apiLevel = apiClient.getApiLevel();
        // OTA is only requested from service API level 6 on
        if (useOta && apiLevel >= 6) {
            data.putBoolean("smf_use_ota", true);
        }

        m.setData(data);
        ErrorMapper.checkBlockedUntil(lockoutStore);

        JSONObject response = client.sendRequest(m);
        // A null response yields a null token without any exception.
        if(response == null) {
            return null;
        }

        if(ErrorCatalog.ErrorResponses.ErrorResponse.hasErrors(response)) {
            // Rate-limit handling receives the response and lockoutStore before the exception is
            // thrown, so the next call's checkBlockedUntil can see any lockout recorded from it.
            ErrorMapper.handleRateLimit(response, lockoutStore);
            throw new GenericErrorException(ErrorCatalog.ErrorResponses.ErrorResponse.parse(response));
        }

        AccessToken token = AccessToken.fromJson(appContext, response);
        if(token == null) {
            return null;
        }
        // The grant type is taken from this request, not from the response JSON.
        token.setGrantType(grantType);

        // When storeTokens is false, the token goes back to the caller only and is not saved.
        if(storeTokens) {
            TokenStore.getInstance(appContext).addToken(token);
        }
        return token;
    }
}
