/*
 * Decides, in background work, whether this app should host the SDK's screens and push messaging
 * components, by asking SignatureVerifier for the trusted package name. If a different package is
 * named, the three FCM components and five activities in this package are disabled. Otherwise the
 * activities are enabled, and the FCM components are enabled when they are not all on already.
 * Each setter writes the package manager state with DONT_KILL_APP and reads it back, returning
 * true only when every component reports the requested state.
 */
package com.evdaro.ms.smf.configuration;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.evdaro.ms.smf.internal.net.SignatureVerifier;

/**
 * Enables or disables the SDK's activities and FCM components depending on the trusted package.
 */
public class ConfigurationJobIntentService extends JobIntentService {
    private static final String TAG = "SMF-" + ConfigurationJobIntentService.class.getSimpleName();

    /**
     * Convenience method for enqueuing work to this job intent service.
     * @param context context object
     * @param work Intent with work to be queued
     */
    public static void enqueueWork(Context context, Intent work) {
        // The job id stays the same for every call, since JobIntentService rejects work for one
        // service class queued under a different id.
        enqueueWork(context, ConfigurationJobIntentService.class, 2002, work);
    }

    @Override protected void onHandleWork(Intent intent) {
        final String trustedPackageName = SignatureVerifier.getTrustedPackageName(this);
        // A null or empty result counts as no trusted package, and a name equal to this app's own
        // package counts as this app being trusted. Only a different, non-empty name takes the
        // disable branch.
        if ( ! TextUtils.isEmpty(trustedPackageName) && ! TextUtils.equals(trustedPackageName, getPackageName())) {
            // Another package is trusted: disable Activities & FCM components here.
            setFcmComponentsEnabled(this, false);
            // Both setter results are ignored here. The FCM call writes nothing when messaging is
            // not ready, because setFcmComponentsEnabled checks that first.
            setActivitiesEnabled(this, false);
            return;
        }

        // Writes only when at least one of the five activities is not explicitly enabled, so an
        // already all-enabled state causes no write.
        if ( ! areActivitiesEnabled(this)) {
            setActivitiesEnabled(this, true);
        }

        if ( ! areFcmComponentsEnabled(this)) {
            // Stops when messaging is not ready or the read-back does not match.
            if ( ! setFcmComponentsEnabled(this, true)) {
                return;
            }
        } else {
            // This is reached only when the first check did not return, so the trusted name here
            // is either empty or equal to this package. The components are disabled in the empty
            // case.
            if (TextUtils.isEmpty(trustedPackageName) || ! TextUtils.equals(trustedPackageName, getPackageName())) {
                setFcmComponentsEnabled(this, false);
            }
        }
    }

    private boolean areFcmComponentsEnabled(Context context) {
        PackageManager pm = context.getPackageManager();

        // Class names are given as strings, so renaming any of these classes needs matching edits
        // here and in setFcmComponentsEnabled.
        ComponentName cn1 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.internal.push.FcmInstanceIdService");
        ComponentName cn2 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.internal.push.FcmReceiveService");
        ComponentName cn3 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.internal.push.FcmRegisterJobIntentService");

        int componentState1, componentState2, componentState3;

        try {
            componentState1 = pm.getComponentEnabledSetting(cn1);
            componentState2 = pm.getComponentEnabledSetting(cn2);
            componentState3 = pm.getComponentEnabledSetting(cn3);
        } catch (Exception e) {
            return false;
        }

        // Only an explicit ENABLED counts. A component left at COMPONENT_ENABLED_STATE_DEFAULT
        // makes this return false.
        if (componentState1 == PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
            componentState2 == PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
            componentState3 == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return true;
        }

        return false;
    }

    private boolean setFcmComponentsEnabled(Context context, boolean newState) {
        // Without messaging readiness nothing is written, in either direction, and false is
        // returned.
        if (!SignatureVerifier.isMessagingReady(context, false)) {
            return false;
        }

        PackageManager pm = context.getPackageManager();

        ComponentName cn1 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.internal.push.FcmInstanceIdService");
        ComponentName cn2 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.internal.push.FcmReceiveService");
        ComponentName cn3 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.internal.push.FcmRegisterJobIntentService");

        // One state value serves all three components, so the read-back below compares each one
        // against it.
        int componentState = newState ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        try {
            // DONT_KILL_APP keeps the running process alive while its own components change state.
            pm.setComponentEnabledSetting(cn1, componentState, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(cn2, componentState, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(cn3, componentState, PackageManager.DONT_KILL_APP);

            // Reading the states back confirms the write took effect, and any mismatch gives
            // false.
            int componentState1 = pm.getComponentEnabledSetting(cn1);
            int componentState2 = pm.getComponentEnabledSetting(cn2);
            int componentState3 = pm.getComponentEnabledSetting(cn3);

            if (componentState1 == componentState &&
                componentState2 == componentState &&
                componentState3 == componentState) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Unlike the FCM check, these reads are not in a try/catch, so any exception from the package
     * manager propagates to onHandleWork.
     */
    private boolean areActivitiesEnabled(Context context) {
        PackageManager pm = context.getPackageManager();

        ComponentName cn1 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.activities.CallingPlusHelpActivity");
        ComponentName cn2 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.activities.CallingPlusQuickStartActivity");
        ComponentName cn3 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.activities.VowifiEnablement");
        ComponentName cn4 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.activities.OAuthAuthorize");
        ComponentName cn5 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.activities.PermissionsActivity");

        int componentState = pm.getComponentEnabledSetting(cn1);
        int componentState2 = pm.getComponentEnabledSetting(cn2);
        int componentState3 = pm.getComponentEnabledSetting(cn3);
        int componentState4 = pm.getComponentEnabledSetting(cn4);
        int componentState5 = pm.getComponentEnabledSetting(cn5);

        if (componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
            componentState2 == PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
            componentState3 == PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
            componentState4 == PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
            componentState5 == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return true;
        }

        return false;
    }

    private boolean setActivitiesEnabled(Context context, boolean newState) {
        PackageManager pm = context.getPackageManager();

        ComponentName cn1 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.activities.CallingPlusHelpActivity");
        ComponentName cn2 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.activities.CallingPlusQuickStartActivity");
        ComponentName cn3 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.activities.VowifiEnablement");
        ComponentName cn4 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.activities.OAuthAuthorize");
        ComponentName cn5 = new ComponentName(context.getPackageName(), "com.evdaro.ms.smf.activities.PermissionsActivity");

        // Uses the same write-then-verify pattern as setFcmComponentsEnabled, but over five
        // activities and without a readiness check.
        int componentState = newState ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        pm.setComponentEnabledSetting(cn1, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(cn2, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(cn3, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(cn4, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(cn5, componentState, PackageManager.DONT_KILL_APP);

        int componentState1 = pm.getComponentEnabledSetting(cn1);
        int componentState2 = pm.getComponentEnabledSetting(cn2);
        int componentState3 = pm.getComponentEnabledSetting(cn3);
        int componentState4 = pm.getComponentEnabledSetting(cn4);
        int componentState5 = pm.getComponentEnabledSetting(cn5);

        if (componentState1 == componentState &&
            componentState2 == componentState &&
            componentState3 == componentState &&
            componentState4 == componentState &&
            componentState5 == componentState) {
            return true;
        }

        return false;
    }
}
