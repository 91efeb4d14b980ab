package com.evdaro.ms.smf.internal.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.ErrorCatalog;
import com.evdaro.ms.smf.provider.BaseProviderApplication;
import com.evdaro.ms.smf.provider.PushProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Identifies packages and UIDs by SHA-1 signature digests and package manager lookups.
 */
public class SignatureVerifier {
    private static final String TAG = "SMF-" + SignatureVerifier.class.getSimpleName();

    /**
     * @return true if the permission is granted.
     */
    static boolean hasPermission(Context context, String permission) {
        return hasPermissionOrCarrier(context, permission, false);
    }

    /**
     * @return true if the permission is granted or, when asked for, the app has carrier privileges.
     */
    static boolean hasPermissionOrCarrier(Context context, String permission, boolean checkCarrierPrivilege) {
        // M and later ask checkSelfPermission; earlier versions check this process's own pid and
        // uid.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                context.checkSelfPermission(permission)
                : context.checkPermission(permission, Process.myPid(), Process.myUid()))
                        == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (checkCarrierPrivilege) {
                // TelephonyManager.hasCarrierPrivileges exists from API 22, so below that only the
                // permission counts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    return tm != null && tm.hasCarrierPrivileges();
                }
            }
            return false;
        }
    }

    /**
     * Returns true if this app is the trusted package, see {@link SignatureVerifier#findTrustedPackage(Context, boolean)},
     * and its messaging registration is ready.
     *
     * @param context the application or activity context to find this app.
     * @param checkGoogleMessaging if the Firebase messaging service must be present, see {@link PackageManager#getServiceInfo(ComponentName, int)}
     *
     * @return true if messaging is ready; false otherwise.
     */
    public static boolean isMessagingReady(Context context, boolean checkGoogleMessaging) {
        boolean res = false;

        // Getting context of the app
        Context c = context.getApplicationContext();

        // Finding trusted package
        String trustedPackage = findTrustedPackage(c, false);
        // Null or empty means no matching package is installed and enabled.
        if (!TextUtils.isEmpty(trustedPackage)) {
            // Comparing the app's package name with the trusted package
            if (TextUtils.equals(trustedPackage, c.getPackageName())) {
                // Check provider is present and pushtoken and deviceid is not empty
                if (c instanceof BaseProviderApplication) {
                    // A missing provider leaves both values null, which returns false.
                    PushProvider provider = (PushProvider) context.getApplicationContext().getSystemService("smf_push_provider");
                    String deviceId = null;
                    String pushToken = null;
                    if (provider != null) {
                        pushToken = provider.getPushToken();
                        deviceId = provider.getDeviceId();
                    }

                    if (TextUtils.isEmpty(pushToken) || TextUtils.isEmpty(deviceId)) {
                        return false;
                    }
                }

                // Check to see whether the firebase messaging component is present in the package
                if (!checkGoogleMessaging) res = true;
                else {
                    ServiceInfo serviceInfo;
                    try {
                        // A missing component gives NameNotFoundException, which returns false.
                        serviceInfo = context.getPackageManager().getServiceInfo(
                                new ComponentName(context.getPackageName(),
                                        "com.google.firebase.messaging.FirebaseMessagingService"),
                                0);
                    } catch (PackageManager.NameNotFoundException e) {
                        return false;
                    }
                    res = serviceInfo != null;
                }
            } else {
                res = false;
            }
        } else
            res = false;
        return res;
    }

    /**
     * Returns the comma separated SHA-1 digests of a package's signatures, or an empty string on failure.
     */
    public static String getSignatureDigest(PackageManager pm, String packageName) {
        // Example: two signatures give two 40-character hex digests joined by one comma; a failure
        // partway keeps the digests built so far, and one before the loop gives an empty string.
        StringBuilder sb = new StringBuilder();

        try {
            Signature[] signatures = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest;
            for (int ii = 0; ii < signatures.length; ii++) {
                if (ii > 0)
                    sb.append(",");
                // digest() resets the MessageDigest, so one instance serves every signature.
                digest = md.digest(signatures[ii].toByteArray());
                sb.append(CryptoUtil.toHex(digest));
            }
        } catch (Exception ignored) {
        }
        return sb.toString();
    }

    /**
     * Returns the signature digests of the first package of a UID, or an empty string.
     */
    public static String getUidSignatureDigest(Context context, int uid) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) return "";

        // For a shared UID only the first listed package is digested.
        String[] packages = pm.getPackagesForUid(uid);
        if (packages != null && packages.length > 0) {
            return getSignatureDigest(pm, packages[0]);
        } else
            return "";
    }

    /**
     * Returns the comma separated package names of a UID.
     */
    public static String getUidPackageNames(Context context, int uid) {
        StringBuilder sb = new StringBuilder();
        PackageManager pm = context.getPackageManager();
        if (pm == null) return sb.toString();

        String[] uid_packages = pm.getPackagesForUid(uid);
        // No packages for the UID gives an empty string, as does a missing PackageManager.
        if (uid_packages == null) return sb.toString();
        for (int ii = 0; ii < uid_packages.length; ii++) {
            if (ii > 0)
                sb.append(",");
            sb.append(uid_packages[ii]);
        }
        return sb.toString();
    }

    /**
     * Returns the installed trusted package name, see {@link #findTrustedPackage(Context, boolean)}.
     *
     * @param context the application or activity context to find this app.
     *
     * @return the trusted package name, or null if none is installed and enabled.
     */
    public static String getTrustedPackageName(Context context) {
        return findTrustedPackage(context, false);
    }

    /**
     * Searches the packages of {@link ErrorCatalog#carrierPackages} for the first one whose
     * signatures all have a trusted SHA-1 digest.
     *
     * @param context the application or activity context to find this app.
     * @param builtInAppMightBeMissing if disabled packages are accepted as well.
     *
     * @return the trusted package name, or null if none is found.
     */
    public static String findTrustedPackage(Context context, boolean builtInAppMightBeMissing) {
        PackageManager pm = context.getPackageManager();
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            if (isUidTrusted(context, Process.myUid()))
                FirebaseCrash.report(e);
        }
        // Without SHA-1 no package can be matched.
        if (md == null) return null;

        // The list order decides the result when several packages qualify.
        for (String currp : ErrorCatalog.carrierPackages) {
            try {
                PackageInfo pi = pm.getPackageInfo(currp, PackageManager.GET_SIGNATURES);
                if (pi == null || pi.applicationInfo == null) continue;
                // Disabled packages are skipped unless builtInAppMightBeMissing is true.
                if (!builtInAppMightBeMissing && !pi.applicationInfo.enabled) continue;

                if (pi.signatures != null) {
                    // Starts at 1 and is ANDed per signature, so every signature must hash to one
                    // of the two accepted digests; one other signature rejects the package.
                    int match = 1;
                    for (Signature s : pi.signatures) {
                        byte[] digest = md.digest(s.toByteArray());
                        String sig = CryptoUtil.toHex(digest);
                        match &= ("f86014539f4897a81f264f411cea45eeedd98594".equals(sig)
                                || "3cb73c29104206dc8429559272aedd18dee65dca".equals(sig)) ? 1 : 0;
                    }
                    if (match == 1) {
                        return currp;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Searches for cdm application
     */
    private static String findCdmPackage(Context context, boolean builtInAppMightBeMissing) {
        String res = null;

        PackageManager pm = context.getPackageManager();
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            if (isUidCdm(context, Process.myUid()))
                FirebaseCrash.report(e);
        }
        if (md == null) return res;

        try {
            // Only this one package name is checked, and only the first of the two digests
            // accepted by findTrustedPackage.
            PackageInfo pi = pm.getPackageInfo("com.evdaro.ms.cdm", PackageManager.GET_SIGNATURES);
            if (pi == null || pi.applicationInfo == null
                    || (!builtInAppMightBeMissing && !pi.applicationInfo.enabled)
                    || pi.signatures == null)
                return res;

            boolean match = true;
            for (Signature s : pi.signatures) {
                byte[] digest = md.digest(s.toByteArray());
                String sig = CryptoUtil.toHex(digest);
                match &= ("f86014539f4897a81f264f411cea45eeedd98594".equals(sig));
            }
            if (match) res = "com.evdaro.ms.cdm";
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * @return true if one of the UID's packages is the trusted package.
     */
    public static boolean isUidTrusted(Context context, int uid) {
        // Negative UIDs are rejected. Every call rescans the package list through
        // findTrustedPackage, so each crash-report guard repeats those lookups.
        if (uid < 0) return false;

        boolean res = false;
        String trustedPackage = findTrustedPackage(context, false);
        if (!TextUtils.isEmpty(trustedPackage)) {
            PackageManager pm = context.getPackageManager();
            // A shared UID matches when any of its packages is the one found.
            String[] packages = pm.getPackagesForUid(uid);
            if (packages != null) {
                for (String pkg : packages) {
                    if (TextUtils.equals(pkg, trustedPackage)) {
                        res = true;
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * @return true if one of the UID's packages is the cdm package.
     */
    public static boolean isUidCdm(Context context, int uid) {
        if (uid < 0) return false;

        boolean res = false;
        String cdmPackage = findCdmPackage(context, false);
        if (!TextUtils.isEmpty(cdmPackage)) {
            PackageManager pm = context.getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);
            if (packages != null) {
                for (String pkg : packages) {
                    if (TextUtils.equals(pkg, cdmPackage)) {
                        res = true;
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * @return true if one of the UID's packages is signed like the "android" platform package.
     */
    public static boolean isUidAndroidSigned(Context context, int uid) {
        if (uid < 0) return false;

        boolean sigMatches = false;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);

            String[] packages = pm.getPackagesForUid(uid);
            if (packages == null) return false;

            // A NameNotFoundException for any package ends the search with the result so far.
            for (String pkg : packages) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                if (signaturesMatch(pi.signatures, info.signatures)) {
                    sigMatches = true;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return sigMatches;
    }

    /**
     * @return true if one of the UID's packages is signed like the trusted package,
     * otherwise whether it is platform signed.
     */
    public static boolean isUidSignedLikeTrusted(Context context, int uid) {
        if (uid < 0) return false;

        PackageManager pm = context.getPackageManager();
        try {
            // If the lookup fails, the exception is reported and the check falls back to platform
            // signing below.
            PackageInfo info = pm.getPackageInfo(findTrustedPackage(context, false), PackageManager.GET_SIGNATURES);

            String[] packages = pm.getPackagesForUid(uid);
            if (packages == null) return false;

            for (String pkg : packages) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                if (signaturesMatch(pi.signatures, info.signatures)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            if (isUidTrusted(context, Process.myUid()))
                FirebaseCrash.report(ex);
        }
        // Also reached when none of the UID's packages shares a signature with the found package.
        return isUidAndroidSigned(context, uid);
    }

    /**
     * @return true if every signature of sig1 is found in sig2.
     */
    private static boolean signaturesMatch(Signature[] sig1, Signature[] sig2) {
        // sig1 must be a subset of sig2, not equal to it; signatures are compared as hex character
        // strings, ignoring case.
        if (sig1 == null || sig2 == null) return false;
        boolean res = true;
        for (Signature s1 : sig1) {
            boolean found = false;
            for (Signature s2 : sig2) {
                String str = s2.toCharsString();
                if (str != null) {
                    if (str.equalsIgnoreCase(s1.toCharsString())) {
                        found = true;
                        break;
                    }
                }
            }
            res &= found;
        }
        return res;
    }
}
