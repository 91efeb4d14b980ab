package com.evdaro.ms.smf.provider;

/**
 * Interface that the provider application MUST implement.
 */
public interface EventTracker {
    /**
     * Tracks an event.
     * @param eventName name string of the event
     * @param primaryEventNum long of primary event number
     * @param secondaryEventNum long of secondary event number
     */
    void trackEvent(String eventName, long primaryEventNum, long secondaryEventNum);
}
