/*
 * Turns an AccessToken into the value of an HTTP Authorization header, picking the scheme from the
 * token type. Bearer tokens are sent as they are. Spws and hawk tokens need the HttpRequest and
 * the decrypted shared secret, and carry an HMAC made with the JCE name that HmacAlgorithms maps
 * from the token's algorithm.
 */
package com.evdaro.ms.smf.oauth;

import android.text.TextUtils;

import com.evdaro.ms.smf.internal.http.HttpRequest;
import com.evdaro.ms.smf.internal.net.CryptoUtil;

/**
 * Builds an Authorization header based on the token type.
 */
public class AuthorizationHeaderBuilder {

    private static final String TAG = "SMF-" + AuthorizationHeaderBuilder.class.getSimpleName();

    /**
     * Builds an Authorization header for use in service calls.
     *
     * @param accessToken The AccessToken object to use when we go to build
     *                    the header.
     * @param httpRequest An HttpRequest object we're working with right now,
     *                    to figure out the appropriate signing strings.
     * @return The authorization header string to send to the server.
     */
    static public String buildAuthorizationHeader(AccessToken accessToken, HttpRequest httpRequest) {
        // Stays empty for an unrecognized token type, so such tokens get an empty string rather
        // than null.
        StringBuilder authorizationHeader = new StringBuilder();

        String tokenType = accessToken.getTokenType();
        if ("spws".equals(tokenType)) {
            if (httpRequest == null) {
                // Both signed schemes sign details of the request, so a missing request is
                // rejected before the secret is read.
                throw new IllegalArgumentException("Information about the HTTP Request is "
                        + "required");
            }

            if (TextUtils.isEmpty(accessToken.getSecret())) {
                // Null, not an empty header, signals that no signature can be made without a
                // secret.
                return null;
            }

            // CryptoUtil chooses which request fields are signed; the result looks like "SPWS2
            // token=<token>,signature=<base64 hmac>".
            String signingString = CryptoUtil.buildSigningString(httpRequest);

            String signature = CryptoUtil.hmacBase64(HmacAlgorithms.mapAlgorithm(
                    accessToken.getAlgorithm()), accessToken.getSecret(),
                    signingString);

            authorizationHeader.append("SPWS2");
            authorizationHeader.append(" token=");
            authorizationHeader.append(accessToken.getAccessToken());
            authorizationHeader.append(",signature=");
            authorizationHeader.append(signature);
        } else if ("hawk".equals(tokenType)) {
            if (httpRequest == null) {
                throw new IllegalArgumentException("Information about the HTTP Request is "
                        + "required");
            }

            if (TextUtils.isEmpty(accessToken.getSecret())) {
                return null;
            }

            // The millisecond timestamp from the device clock and a fresh random nonce make the
            // mac differ even for identical requests.
            String tokenTs = Long.toString(System.currentTimeMillis());
            String nonce = CryptoUtil.generateRandomToken();

            // Lines are timestamp, nonce, method, path with query, host and port, then two empty
            // lines, each ending in a newline; the same ts and nonce are sent in the header so the
            // text can be rebuilt to check the mac.
            String signingString = tokenTs + "\n" + nonce + "\n"
                    + httpRequest.method + "\n"
                    + httpRequest.getPathWithQuery() + "\n"
                    + httpRequest.getHost() + "\n"
                    + httpRequest.getPort() + "\n"
                    + "\n"
                    + "\n";

            authorizationHeader.append("Hawk");
            authorizationHeader.append(" id=");
            authorizationHeader.append(accessToken.getAccessToken());
            authorizationHeader.append(",ts=");
            authorizationHeader.append(tokenTs);
            authorizationHeader.append(",nonce=");
            authorizationHeader.append(nonce);
            authorizationHeader.append(",mac=");
            authorizationHeader.append(CryptoUtil.hmacBase64(HmacAlgorithms.mapAlgorithm(
                    accessToken.getAlgorithm()), accessToken.getSecret(), signingString));

        } else if ("bearer".equals(tokenType)) {
            // Needs no request or secret, only the raw token after a single space.
            authorizationHeader.append("Bearer");
            authorizationHeader.append(" ");
            authorizationHeader.append(accessToken.getAccessToken());
        }

        return authorizationHeader.toString();
    }
}
