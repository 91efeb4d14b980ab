package com.evdaro.ms.smf.oauth;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.internal.net.CryptoUtil;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides storage for Access Tokens
 */
public class AccessToken {
    
    private static final String TAG = "SMF-" + AccessToken.class.getSimpleName();
    private String accessToken;
    private String algorithm;
    private final Context context;
    private long expiresIn;
    private String grantType;
    private long issuedAt;
    private String refreshToken;
    private final List<String> scopes = new ArrayList<String>();
    private String secret;
    private String tokenType;
    
    /**
     * The context is needed to encrypt and decrypt the secret. Only the application context is
     * held.
     */
    private AccessToken(Context c) {        
        context = c.getApplicationContext();
    }

    /**
     * Inflates an AccessToken from a JSON object that includes the pertinent
     * token information.
     * @param c The application context
     * @param tokenJson The JSON object with the raw token data
     * @return A new AccessToken object
     */
    public static AccessToken fromJson(Context c, JSONObject tokenJson) {
        if (tokenJson == null) {
            return null;
        }
        
        try {
            // If "expires_in", "access_token" or "token_type" is missing, JSONException is thrown
            // and null is returned. An empty access token or token type throws
            // IllegalArgumentException instead, which is not caught here. Without "issued_at", the
            // lifetime counts from the parse time, in seconds.
            AccessToken newToken = new AccessToken(c.getApplicationContext())
                .setExpiresIn(tokenJson.getLong("expires_in"))
                .setGrantType(tokenJson.optString("grant_type", ""))
                .setIssuedAt(tokenJson.optLong("issued_at", System.currentTimeMillis()/1000))
                .setAlgorithm(tokenJson.optString("algorithm", ""))
                .setAccessToken(tokenJson.getString("access_token"))
                .setSecret(tokenJson.optString("secret", ""))
                .setTokenType(tokenJson.getString("token_type"))
                .setRefreshToken(tokenJson.optString("refresh_token", ""));
            
            // Scopes are split on single spaces, so "a  b" gives ["a", "", "b"].
            String scopes = tokenJson.optString("scope");
            if (!TextUtils.isEmpty(scopes)) {
                newToken.addScopes(Arrays.asList(scopes.split(" ")));
            }
            
            return newToken;
        } catch (JSONException ex) {
            // Crash reports are sent only when this process UID passes the signature check.
            if (SignatureVerifier.isUidTrusted(c, android.os.Process.myUid())) {
                FirebaseCrash.report(ex);
            }
            return null;
        }        
    }

    /**
     * Inflates an AccessToken from a JSON string that includes the token
     * information.
     * @param c The application context
     * @param tokenJson The JSON string with the raw token data
     * @return A new AccessToken object
     */
    public static AccessToken fromJsonString(Context c, String tokenJson) {
        // Null or empty input returns null without parsing.
        if (TextUtils.isEmpty(tokenJson)) {
            return null;
        }
        
        try {
            return fromJson(c, new JSONObject(tokenJson));
        } catch (Exception ex) {
            if (SignatureVerifier.isUidTrusted(c, android.os.Process.myUid())) {
                FirebaseCrash.report(ex);
            }
            return null;
        }
        
    }
    
    /**
     * Gets the lifetime of this token in seconds
     * @return The lifetime in seconds
     */
    public long getExpiresIn() {
        return expiresIn;
    }

    /**
     * Gets the grant type (method by which this token was granted)
     * @return The grant type
     */
    public String getGrantType() {
        return grantType;
    }

    /**
     * Gets the date that this token was issued at (generally in seconds since
     * epoch time).
     * @return The issue date
     */
    public long getIssuedAt() {
        return issuedAt;
    }

    /**
     * Gets a refresh token, if present.
     * @return A refresh token
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Gets a list of scopes that apply to this token.
     * @return The list of scopes
     */
    public List<String> getScopes() {
        // This returns the live internal list. Changes made by the caller affect hasScope and
        // toJson.
        return scopes;
    }

    /**
     * Gets the signing algorithm to use with this token
     * @return The algorithm to use
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Gets the raw access token string
     * @return The access token string
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Gets the shared secret key for HAWK or SPWS tokens
     * @return The decrypted shared secret key
     */
    public String getSecret() {
        // The secret is held encrypted and decrypted on every call.
        return CryptoUtil.decrypt(context, secret);
    }

    /**
     * Gets the type of token, right now either bearer, hawk, or spws.
     * @return The token type as a string
     */
    public String getTokenType() {
        return tokenType;
    }
    
    /**
     * Checks if a scope is included as part of the access token
     * @param scope The scope to check against
     * @return True if the scope is included in the scope list, false if not
     */
    public boolean hasScope(String scope) {
        return scopes.contains(scope);
    }

    private AccessToken setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
        return this;
    }

    public AccessToken setGrantType(String grantType) {
        this.grantType = grantType;
        return this;
    }

    private AccessToken setIssuedAt(long issuedAt) {
        this.issuedAt = issuedAt;
        return this;
    }

    private AccessToken setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }
    
    private AccessToken addScopes(List<String> scopes) {
        this.scopes.addAll(scopes);
        return this;
    }

    private AccessToken setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    private AccessToken setAccessToken(String accessTokenKey) {
        if (TextUtils.isEmpty(accessTokenKey)) {
            throw new IllegalArgumentException("Token key cannot be empty");
        }
        this.accessToken = accessTokenKey;
        return this;
    }

    private AccessToken setSecret(String secretKey) {
        // The secret is encrypted when set. A missing "secret" arrives here as "" and is encrypted
        // too.
        this.secret = CryptoUtil.encrypt(context, secretKey);
        return this;
    }

    private AccessToken setTokenType(String tokenType) {
        if (TextUtils.isEmpty(tokenType)) {
            throw new IllegalArgumentException("Token type cannot be empty");
        }
        this.tokenType = tokenType;
        return this;
    }
    
    /**
     * Streamlines the process of creating a JSON object from an AccessToken
     *
     * @param newToken The token object that should be turned into JSON
     * @return The JSONObject with token data
     */
    public static JSONObject toJson(AccessToken newToken) {
        if (newToken == null) {
            return null;
        }
        
        try {
            JSONObject newTokenObj = new JSONObject();        
            newTokenObj.put("algorithm", newToken.getAlgorithm());
            newTokenObj.put("expires_in", newToken.getExpiresIn());
            newTokenObj.put("grant_type", newToken.getGrantType());
            newTokenObj.put("issued_at", newToken.getIssuedAt());
            // The secret is written decrypted. The JSON from toJsonString therefore carries it in
            // plain form; TokenStore encrypts the whole string before storing it.
            newTokenObj.put("secret", newToken.getSecret());
            newTokenObj.put("access_token", newToken.getAccessToken());
            newTokenObj.put("token_type", newToken.getTokenType());
            newTokenObj.put("refresh_token", newToken.getRefreshToken());
            // Joins the scopes with single spaces, which matches the split in fromJson, so the
            // list survives a round trip.
            newTokenObj.put("scope", TextUtils.join(" ", newToken.getScopes().toArray()));
            return newTokenObj;
        } catch (JSONException e) {
            return null;
        }        
    }
    
    /**
     * Confirms that the token has not expired
     *
     * @return True if still valid, false if it's expired
     */
    public boolean isValid() {
        // Both values are in seconds. A token issued at 1000 with expiresIn 3600 stays valid while
        // the current time is below 4600.
        return (issuedAt + expiresIn) > (System.currentTimeMillis() / 1000L);
    }

    public String toJsonString() {
        // Null is returned only when toJson fails.
        JSONObject json = toJson(this);

        if (json == null) {
            return null;
        }

        return json.toString();
    }
}
