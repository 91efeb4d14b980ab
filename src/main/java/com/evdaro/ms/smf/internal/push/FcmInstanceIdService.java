/*
 * Reacts to a refreshed FCM token: when it differs from the one cached in PreferenceStore, the
 * cached registration id, reported device id, MDN and profile checksum are cleared, and a
 * GCM_REGISTER request is queued so the registration job starts from a blank cache. It does
 * nothing when SignatureVerifier names a trusted package other than this app or Play Services is
 * unavailable.
 */
package com.evdaro.ms.smf.internal.push;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evdaro.ms.smf.PreferenceStore;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

/**
 * Clears the cached registration data when the FCM token changes and schedules a new registration.
 */
public class FcmInstanceIdService extends FirebaseInstanceIdService {

    private static final String logTag = "SMF-" + FcmInstanceIdService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {

        String pkgName = SignatureVerifier.getTrustedPackageName(this);
        boolean found = !TextUtils.isEmpty(pkgName);
        boolean prividged = TextUtils.equals(pkgName, getPackageName());
        if (found && !prividged) return;

        //Google Play Services SDK
        if (!PlayServicesChecker.isPlayServicesAvailable(this))
            return;

        PreferenceStore prefs = PreferenceStore.getInstance(this);

        String cachedToken = prefs.getGcmRegistrationId();
        String currentToken = FirebaseInstanceId.getInstance().getToken();
        // Equal tokens, including both null, mean nothing changed, so the cache is kept.
        if (TextUtils.equals(cachedToken, currentToken))
            return;

        //Purge all previous caches
        prefs.setGcmRegistrationId("");
        prefs.setGcmReportedDeviceId("");
        prefs.setGcmReportedDeviceMdn("");
        prefs.setGcmProfileChecksum(0);

        try {
            Intent intent = new Intent(this, FcmRegisterJobIntentService.class).setAction("com.evdaro.ms.smf.action.GCM_REGISTER");
            FcmRegisterJobIntentService.enqueueRegistration(this, intent);
        } catch (NoClassDefFoundError e) {
            // Where the JobIntentService class cannot be loaded at run time, the same action goes
            // to FcmRegisterService as a started service.
            Intent intent = new Intent(this, FcmRegisterService.class).setAction("com.evdaro.ms.smf.action.GCM_REGISTER");
            startService(intent);
        }
    }

}
