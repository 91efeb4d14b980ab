package com.evdaro.ms.smf.internal.net;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evdaro.ms.smf.oauth.AccessToken;

/**
 * Tells whether the carrier's services apply to this device: its calls go to the carrier's API
 * only on the SIM's home network, and the Calling Plus pages are shown on the devices that carry
 * the carrier's trusted service package.
 */
public final class CarrierChecker {

    private CarrierChecker() {
    }

    /** True with a token while the device is registered on its SIM's own network. */
    public static boolean isSprintNetwork(Context context, AccessToken token) {
        if (token == null) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        String home = tm.getSimOperator();
        return !TextUtils.isEmpty(home) && TextUtils.equals(home, tm.getNetworkOperator());
    }

    public static boolean isListedDevice(Context context) {
        return !TextUtils.isEmpty(SignatureVerifier.getTrustedPackageName(context));
    }
}
