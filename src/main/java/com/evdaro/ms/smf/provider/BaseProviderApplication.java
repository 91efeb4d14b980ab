package com.evdaro.ms.smf.provider;

import android.app.Application;

/**
 * Application class that provides an application level mechanism to:
 *   Return the appropriate provider implementation of the interfaces required by the SDK.
 */
public abstract class BaseProviderApplication extends Application {

    /**
     * Returns the PushProvider implementation.
     * @return PushProvider object
     */
    protected abstract PushProvider createPushProvider();

    /**
     * Returns the EventTracker implementation.
     * @return EventTracker object
     */
    protected abstract EventTracker createDegProvider();

    /**
     * Providers are looked up by these two service names. The factory method runs on every lookup,
     * since nothing is cached here. Any other name goes to the platform's normal lookup.
     */
    @Override public Object getSystemService(String name) {
        if ("smf_push_provider".equals(name)) {
            return createPushProvider();
        } else if ("smf_deg_provider".equals(name)) {
            return createDegProvider();
        } else {
            return super.getSystemService(name);
        }
    }
}
