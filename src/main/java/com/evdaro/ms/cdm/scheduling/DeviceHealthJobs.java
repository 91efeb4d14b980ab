/*
 * Checks whether a calling uid belongs to a trusted carrier app, and schedules the device health
 * check job. A package counts as trusted when it appears in ErrorCatalog.carrierPackages and is
 * installed. It must also be enabled, unless the caller allows otherwise, and every signing
 * certificate must have a SHA-1 digest equal to one of two fixed values. Callers are matched only
 * against the first such package in list order.
 */
package com.evdaro.ms.cdm.scheduling;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.evdaro.ms.cdm.JobsService;
import com.evdaro.ms.smf.ErrorCatalog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Common job functions
 */
public class DeviceHealthJobs {

    private static final String TAG = "CDM_" + DeviceHealthJobs.class.getSimpleName();

    public DeviceHealthJobs() {

    }

    /**
     * Returns true only when one of the packages sharing the uid equals the trusted package. A
     * negative uid, no trusted package or an unknown uid gives false.
     */
    public static boolean isTrustedCaller(Context context, int uid, boolean builtInAppMightBeMissing) {
        if (uid < 0) {
            return false;
        }

        String trustedPackage = findTrustedPackage(context, builtInAppMightBeMissing);
        if (TextUtils.isEmpty(trustedPackage))
            return false;


        String[] callerPackages = context.getPackageManager().getPackagesForUid(uid);
        if (callerPackages == null)
            return false;

        for (String callerPackage : callerPackages) {
            if (TextUtils.equals(callerPackage, trustedPackage))
                return true;
        }

        return false;
    }


    private static String findTrustedPackage(Context context, boolean builtInAppMightBeMissing) {

        PackageManager packageManager = context.getPackageManager();

        MessageDigest msgDigest = null;
        try {
            // SHA-1 is an algorithm every Java platform must provide, so the null branch below is
            // only a guard.
            msgDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ignored) {
            // This will never happen.
        }
        if (msgDigest == null) {
            return null;
        }

        for (String carrier : ErrorCatalog.carrierPackages) {

            // A package that is not installed throws NameNotFoundException, which is ignored so
            // the loop moves on to the next name.
            try {
                PackageInfo info = packageManager.getPackageInfo(carrier, PackageManager.GET_SIGNATURES);

                // A disabled app is accepted only when builtInAppMightBeMissing is true.
                if (info != null && info.applicationInfo != null && (builtInAppMightBeMissing || info.applicationInfo.enabled)) {
                    boolean signaturesCheck = true;
                    Signature[] signatures = info.signatures;
                    if (signatures != null) {
                        for (Signature signature : signatures) {
                            boolean signedWithTrustedKey = false;
                            // digest() resets the MessageDigest after each call, so one instance
                            // serves every signature and package.
                            String signatureSig = toHex(msgDigest.digest(signature.toByteArray()));

                            if ("f86014539f4897a81f264f411cea45eeedd98594".equals(signatureSig) ||
                                    "3cb73c29104206dc8429559272aedd18dee65dca".equals(signatureSig)) {
                                signedWithTrustedKey = true;
                            }
                            // AND-ing means a single unmatched certificate rejects the package.
                            signaturesCheck &= signedWithTrustedKey;
                        }

                        if (signaturesCheck) {
                            return carrier;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }


    /**
     * Example: the bytes {0x0A, -1} give v = 10, then 255, producing "0a" and "ff", so the result
     * is "0aff". The lowercase output matches the form of the fixed digests compared above.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        final char[] hexArray = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        int v;
        for (byte b : bytes) {
            v = b & 0xFF;
            sb.append(hexArray[v >> 4]);
            sb.append(hexArray[v & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Schedule a health check.
     */
    public static void scheduleHealthCheck(Context context) {

        // With a fixed id, scheduling again replaces the pending job that has the same id rather
        // than adding a second one.
        final int jobId = 55001;

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("com.evdaro.ms.cdm.extra.JOB_ACTION", "com.evdaro.ms.cdm.action.PROCESS_DEVICE_HEALTH_CHECK");

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The extras carry the action string to JobsService with the job. The job needs no
        // network, waits at least 5000 ms and is persisted across reboots; JobScheduler allows
        // persisting only if the app holds RECEIVE_BOOT_COMPLETED.
        if (scheduler != null) {

            // Schedule CDM health check job
            scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, JobsService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setMinimumLatency(5000)
                    .setPersisted(true)
                    .setExtras(bundle)
                    .build());
        }
    }
}
