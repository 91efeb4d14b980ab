package com.evdaro.ms.smf.provider;

/**
 * Interface that the provider application MUST implement.
 */
public interface PushProvider {
    /**
     * Gets the device push token.
     * @return token
     */
    String getPushToken();

    /**
     * Gets the SMF device ID.
     * @return String device ID.
     */
    String getDeviceId();

    /**
     * Gets the push sender ID.
     * @return String sender ID.
     */
    String getSenderId();
}
