package com.evdaro.ms.cdm;

import com.evdaro.ms.smf.internal.net.DeviceInfo;
import com.evdaro.ms.smf.provider.BaseProviderApplication;
import com.evdaro.ms.smf.provider.EventTracker;
import com.evdaro.ms.smf.provider.PushProvider;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The app's Application: it hands the smf layer its push provider (this device's push token and
 * device id, with this app as the push sender) and its DEG event tracker, which records each
 * service's issue time and validity in the "deg_events" preferences.
 */
public class CdmApplication extends BaseProviderApplication {

    @Override
    protected PushProvider createPushProvider() {
        return new PushProvider() {
            @Override
            public String getPushToken() {
                return FirebaseInstanceId.getInstance().getToken();
            }

            @Override
            public String getDeviceId() {
                return DeviceInfo.getInstance(CdmApplication.this).getDeviceId();
            }

            @Override
            public String getSenderId() {
                return getPackageName();
            }
        };
    }

    @Override
    protected EventTracker createDegProvider() {
        return (eventName, primaryEventNum, secondaryEventNum) ->
                getSharedPreferences("deg_events", MODE_PRIVATE).edit()
                        .putString(eventName, primaryEventNum + "," + secondaryEventNum)
                        .apply();
    }
}
