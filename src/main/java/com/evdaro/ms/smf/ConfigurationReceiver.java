/*
 * Reacts to boot, replacement of this app and package add, remove and change broadcasts by
 * scheduling configuration work. Each scheduling path first calls
 * ConfigurationJobIntentService.enqueueWork with an empty intent. If that class cannot be loaded
 * and a NoClassDefFoundError results, it starts ConfigurationService directly instead. Package
 * broadcasts schedule work only when the affected package equals the non-empty package name
 * returned by SignatureVerifier.
 */
package com.evdaro.ms.smf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evdaro.ms.smf.configuration.ConfigurationJobIntentService;
import com.evdaro.ms.smf.configuration.ConfigurationService;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

public class ConfigurationReceiver extends BroadcastReceiver {
    private static final String tag = "SMF-" + ConfigurationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) {
            return;
        }

        String action = intent.getAction();
        String packageName = null;
        // Boot and replacement of this app schedule work every time, with no package comparison.
        if(Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            try {
                ConfigurationJobIntentService.enqueueWork(context, new Intent());
            }
            catch (NoClassDefFoundError e) {
                context.startService(new Intent(context, ConfigurationService.class));
            }
        }
        else if(Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED .equals(action)) {
            Uri uri = intent.getData();
            if(uri!= null) {
                // Package broadcasts carry a package:name URI, so the scheme-specific part is the
                // package name. If there is no data it stays null, and null never equals a
                // non-empty trusted name.
                packageName = uri.getSchemeSpecificPart();
            }
            String verifiedPackageName = SignatureVerifier.getTrustedPackageName(context);
            if(!TextUtils.isEmpty(verifiedPackageName) && TextUtils.equals(verifiedPackageName, packageName)) {
                // EXTRA_REPLACING is true when this add or remove is one half of an update; the
                // broadcast then defaults to false when the extra is absent.
                boolean isUpdating = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                // Don't restart configuration service if package is being upgraded
                if(!isUpdating) {
                    try {
                        ConfigurationJobIntentService.enqueueWork(context, new Intent());
                    }
                    catch (NoClassDefFoundError e) {
                        context.startService(new Intent(context, ConfigurationService.class));
                    }
                }
            }
        }
        else if(Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
            Uri uri = intent.getData();
            if(uri!= null) {
                packageName = uri.getSchemeSpecificPart();
            }
            String verifiedPackageName = SignatureVerifier.getTrustedPackageName(context);
            if(!TextUtils.isEmpty(verifiedPackageName) && TextUtils.equals(verifiedPackageName, packageName)) {
                try {
                    ConfigurationJobIntentService.enqueueWork(context, new Intent());
                }
                catch (NoClassDefFoundError e) {
                    context.startService(new Intent(context, ConfigurationService.class));
                }
            }
        }
        else if(Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            Uri uri = intent.getData();
            if(uri!= null) {
                packageName = uri.getSchemeSpecificPart();
            }
            // This branch looks the trusted package up with findTrustedPackage(context, true)
            // rather than getTrustedPackageName, which the add, remove and fully-removed branches
            // use.
            String verifiedPackageName = SignatureVerifier.findTrustedPackage(context, true);
            if(!TextUtils.isEmpty(verifiedPackageName) && TextUtils.equals(verifiedPackageName, packageName)) {
                try {
                    ConfigurationJobIntentService.enqueueWork(context, new Intent());
                }
                catch (NoClassDefFoundError e) {
                    context.startService(new Intent(context, ConfigurationService.class));
                }
            }
        }

        // A result code only means something for an ordered broadcast. Whenever the broadcast is
        // ordered, RESULT_OK is returned whichever branch ran, including when nothing was
        // scheduled.
        if(isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }

}
