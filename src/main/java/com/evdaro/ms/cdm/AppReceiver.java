package com.evdaro.ms.cdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evdaro.ms.cdm.scheduling.CipherHelper;
import com.evdaro.ms.cdm.scheduling.DeviceHealthJobs;
import com.evdaro.ms.cdm.notifications.NotificationHelper;
import com.evdaro.ms.smf.core.IdentifierProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class AppReceiver extends BroadcastReceiver {
    private static final String logTag = "CDM_" + AppReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        String action = intent.getAction();

        Bundle extras;

        switch (action) {
            case "com.evdaro.ms.cdm.action.ADD_NOTIFICATION":
                IdentifierProvider idProvider = IdentifierProvider.getInstance(context);
                if ((extras = intent.getExtras()) != null &&
                        extras.containsKey("key") &&
                        extras.containsKey("payload")) {
                    int callerUid = Integer.parseInt(CipherHelper.decryptHex(extras.getString("key")));

                    if (DeviceHealthJobs.isTrustedCaller(context, callerUid, false)) {
                        String notifJson = CipherHelper.decryptHex(extras.getString("payload"));

                        try {
                            NotificationHelper.showNotification(context, idProvider, new JSONObject(notifJson));
                        } catch (JSONException ignored) {
                        }
                    }
                }
                break;
            case "com.evdaro.ms.cdm.action.DEVICE_HEALTH_CHECK":
                if ((extras = intent.getExtras()) != null &&
                        extras.containsKey("key")) {
                    int callerUid = Integer.parseInt(CipherHelper.decryptHex(extras.getString("key")));

                    if (DeviceHealthJobs.isTrustedCaller(context, callerUid, false)) {
                        DeviceHealthJobs.scheduleHealthCheck(context);
                    }
                }
                break;
        }
    }
}
