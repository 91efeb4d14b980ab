package com.evdaro.ms.smf.oauth;

/**
 * Provides a list of HMAC algorithms to use while signing.
 *
 */
public class HmacAlgorithms {
    
    /**
     * Maps an OAuth algorithm name to one that is JCE compatible
     * @param algorithm The OAuth name to map
     * @return The JCE compatible algorithm name or an empty string if not supported.
     */
    static String mapAlgorithm(String algorithm) {
        // Matching is exact and case-sensitive. Null, "HMAC-SHA-1" and unknown names all map to
        // "", and callers pass that on to the signer as is.
        if ("hmac-sha-1".equals(algorithm)) {
            return "HmacSHA1";
        } else if ("hmac-sha-256".equals(algorithm)) {
            return "HmacSHA256";
        } else {
            return "";
        }
    }
    
}
