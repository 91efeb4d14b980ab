/*
 * Reports whether Google Play Services can be used for push registration, counting an installed
 * but outdated version as usable and any exception while querying as unavailable.
 */
package com.evdaro.ms.smf.internal.push;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

class PlayServicesChecker {
    private static final String LOG_TAG = "SMF-" + PlayServicesChecker.class.getSimpleName();


    /**
     * Every result code other than success or update-required returns false.
     */
    static boolean isPlayServicesAvailable(Context context) {
        boolean playServicesAvailabile = false;

        try {
            // verify play services are available
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            // 0 = success, 2 = service update required
            playServicesAvailabile = resultCode == ConnectionResult.SUCCESS || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        } catch (Exception ex) {
            // Play Services could not be queried
            return false;
        }

        return playServicesAvailabile;
    }
}
