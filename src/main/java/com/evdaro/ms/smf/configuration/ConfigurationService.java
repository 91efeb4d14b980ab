/*
 * Decides at run time whether this app's activities and push-messaging services should be on,
 * based on the package name that SignatureVerifier.getTrustedPackageName reports. onHandleIntent
 * compares that name with this package, then toggles two groups of components through
 * PackageManager: five activities and three push services, each group checked by one helper and
 * changed by another. The change helpers set every component with DONT_KILL_APP and then read the
 * states back, succeeding only if all match the requested state. Only an explicit enabled state
 * counts as enabled, so components left at their manifest default are treated as disabled.
 */
package com.evdaro.ms.smf.configuration;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.evdaro.ms.smf.internal.net.SignatureVerifier;

/**
 * Background service to disable activities and services for unsupported apps.
 */
public class ConfigurationService extends IntentService {

    private static final String logTag = "SMF-" + ConfigurationService.class.getSimpleName();

    /** ctor */
    public ConfigurationService() {
        // IntentService uses this name for its worker thread, which handles queued intents one at
        // a time.
        super(logTag);
    }

    // Runs on a worker thread.
    @Override
    protected void onHandleIntent(Intent intent) {

        // May be empty; the checks below treat an empty name and this app's own name alike until
        // the final step.
        String signaturePackage = SignatureVerifier.getTrustedPackageName(this);

        // Another package was reported, so disable everything in this one.
        if (!TextUtils.isEmpty(signaturePackage) && !TextUtils.equals(signaturePackage, getPackageName())) {
            // Push services are turned off first, then the activities; setComponentsEnabled may
            // skip its change when messaging is not ready, but the activities are disabled
            // regardless.
            setComponentsEnabled(this, false);
            setActivitiesEnabled(this, false);
            return;
        }

        // Re-enable the activities if they are disabled.
        if (!areActivitiesEnabled(this)) {
            // Reached only when the reported name is empty or is this package.
            setActivitiesEnabled(this, true);
        }


        // Services are disabled: attempt to enable them.
        if (!areComponentsEnabled(this)) {

            // Both outcomes return, so the final check below runs only when all three services
            // were already enabled.
            if (setComponentsEnabled(this, true)) {

                // Services are enabled again.
                return;
            }
            // Failed to enable the services.
            return;
        }


        // Services are enabled and this package is the reported one: nothing to do.
        if (!TextUtils.isEmpty(signaturePackage) && TextUtils.equals(signaturePackage, getPackageName())) {
            return;
        }

        // Services are enabled but no package was reported: disable them.
        setComponentsEnabled(this, false);
    }

    /**
     * Helper method to determine if the components are already enabled.
     * @param context Context.
     * @return component status.
     */
    private boolean areComponentsEnabled(Context context) {

        PackageManager pm = context.getPackageManager();

        // get all services
        ComponentName instanceIdService = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.internal.push.FcmInstanceIdService");

        ComponentName receiveService = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.internal.push.FcmReceiveService");

        ComponentName registerService = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.internal.push.FcmRegisterJobIntentService");

        // Only COMPONENT_ENABLED_STATE_ENABLED passes; DEFAULT, as after install with no override,
        // counts as disabled, so onHandleIntent then sets each service explicitly.
        int instanceIdStatus;
        int receiveStatus;
        int registerStatus;

        try {
            instanceIdStatus = pm.getComponentEnabledSetting(instanceIdService);
            receiveStatus = pm.getComponentEnabledSetting(receiveService);
            registerStatus = pm.getComponentEnabledSetting(registerService);

        } catch (Exception ignore) {
            // Any exception from the lookups counts as not enabled, which leads onHandleIntent to
            // attempt enabling.
            return false;
        }

        return (instanceIdStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
                receiveStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
                registerStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

    }

    /**
     * Helper method to enable or disable the push services.
     * @param context Context.
     * @param enabled whether or not we enable or disable.
     * @return success.
     */
    private boolean setComponentsEnabled(Context context, boolean enabled) {

        // When messaging is not ready nothing is changed and false is returned, for disabling as
        // well as enabling.
        if (!SignatureVerifier.isMessagingReady(context, false)) {
            return false;
        }

        PackageManager pm = context.getPackageManager();

        // get all services
        ComponentName instanceIdService = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.internal.push.FcmInstanceIdService");

        ComponentName receiveService = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.internal.push.FcmReceiveService");

        ComponentName registerService = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.internal.push.FcmRegisterJobIntentService");

        // Example: true maps to COMPONENT_ENABLED_STATE_ENABLED and false to
        // COMPONENT_ENABLED_STATE_DISABLED, never DEFAULT, so the stored state overrides the
        // manifest either way.
        int enabledSetting = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        try {
            // DONT_KILL_APP keeps this process alive while its own components change state.
            pm.setComponentEnabledSetting(instanceIdService, enabledSetting,
                    PackageManager.DONT_KILL_APP);

            pm.setComponentEnabledSetting(receiveService, enabledSetting,
                    PackageManager.DONT_KILL_APP);

            pm.setComponentEnabledSetting(registerService, enabledSetting,
                    PackageManager.DONT_KILL_APP);

            // The states are read back so the return value reflects what PackageManager holds, not
            // only that the calls did not throw.
            int instanceIdStatus = pm.getComponentEnabledSetting(instanceIdService);
            int receiveStatus = pm.getComponentEnabledSetting(receiveService);
            int registerStatus = pm.getComponentEnabledSetting(registerService);

            return (instanceIdStatus == enabledSetting &&
                    receiveStatus == enabledSetting &&
                    registerStatus == enabledSetting);

        } catch (Exception ignore) {
            // If a later set call throws, earlier services keep their new state while the method
            // reports false.
            return false;
        }
    }

    /**
     * Helper method to determine if the activities are already enabled.
     * @param context Context.
     * @return component status.
     */
    private boolean areActivitiesEnabled(Context context) {

        PackageManager pm = context.getPackageManager();

        // get all activities
        ComponentName activityHelp = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.activities.CallingPlusHelpActivity");

        ComponentName activityOffers = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.activities.CallingPlusQuickStartActivity");

        ComponentName activityVoWifi = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.activities.VowifiEnablement");

        ComponentName activityOauth = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.activities.OAuthAuthorize");

        ComponentName activityPermissions = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.activities.PermissionsActivity");

        // These lookups have no try, so an exception here propagates out of onHandleIntent.
        int helpStatus;
        int offersStatus;
        int voWifiStatus;
        int oauthStatus;
        int permissionsStatus;

        helpStatus = pm.getComponentEnabledSetting(activityHelp);
        offersStatus = pm.getComponentEnabledSetting(activityOffers);
        voWifiStatus = pm.getComponentEnabledSetting(activityVoWifi);
        oauthStatus = pm.getComponentEnabledSetting(activityOauth);
        permissionsStatus = pm.getComponentEnabledSetting(activityPermissions);

        // All five must be explicitly enabled; a single one at DEFAULT makes the check false, and
        // onHandleIntent then sets every activity to enabled.
        return (helpStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
                offersStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
                voWifiStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
                oauthStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
                permissionsStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

    }

    /**
     * Helper method to enable or disable the activities.
     * @param context Context.
     * @param enabled whether or not we enable or disable.
     * @return success.
     */
    private boolean setActivitiesEnabled(Context context, boolean enabled) {

        PackageManager pm = context.getPackageManager();

        // get all activities
        ComponentName activityHelp = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.activities.CallingPlusHelpActivity");

        ComponentName activityOffers = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.activities.CallingPlusQuickStartActivity");

        ComponentName activityVoWifi = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.activities.VowifiEnablement");

        ComponentName activityOauth = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.activities.OAuthAuthorize");

        ComponentName activityPermissions = new ComponentName(context.getPackageName(),
                "com.evdaro.ms.smf.activities.PermissionsActivity");

        // Same state mapping as for the services, but without the messaging check, so activities
        // change even when messaging is not ready.
        int enabledSetting = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        // These calls are not wrapped, so an exception stops the sequence with the earlier
        // activities already changed.
        pm.setComponentEnabledSetting(activityHelp, enabledSetting,
                PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(activityOffers, enabledSetting,
                PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(activityVoWifi, enabledSetting,
                PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(activityOauth, enabledSetting,
                PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(activityPermissions, enabledSetting,
                PackageManager.DONT_KILL_APP);

        // Read back so the result matches what PackageManager stores for all five.
        int helpStatus = pm.getComponentEnabledSetting(activityHelp);
        int offersStatus = pm.getComponentEnabledSetting(activityOffers);
        int voWifiStatus = pm.getComponentEnabledSetting(activityVoWifi);
        int oauthStatus = pm.getComponentEnabledSetting(activityOauth);
        int permissionsStatus = pm.getComponentEnabledSetting(activityPermissions);

        return (helpStatus == enabledSetting &&
                offersStatus == enabledSetting &&
                voWifiStatus == enabledSetting &&
                oauthStatus == enabledSetting &&
                permissionsStatus == enabledSetting);

    }
}
