package com.evdaro.ms.smf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.evdaro.ms.smf.internal.net.CryptoUtil;
import com.evdaro.ms.smf.internal.net.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central store for SDK configuration and persistent data.
 */
public class PreferenceStore {
    private static final String logTag = "SMF-" + PreferenceStore.class.getSimpleName();
    private static final List<String> encryptedKeys = new ArrayList<>();
    private static final List<String> encryptedKeyPrefixes = new ArrayList<>();
    private static PreferenceStore instance = null;
    final Context context;
    final SharedPreferences degPrefs;
    private final SharedPreferences privatePrefs;
    final SharedPreferences pushPrefs;
    final SharedPreferences smfPrefs;
    final SharedPreferences conPrefs;
    final SharedPreferences lockoutPrefs;

    static {
        encryptedKeys.add("gcm_registration_id");
        encryptedKeys.add("gcm_reported_device_id");
        encryptedKeys.add("gcm_reported_device_mdn");
        encryptedKeys.add("quv_context_id");
        encryptedKeys.add("deg_imsi");
        encryptedKeys.add("deg_mdn");
        encryptedKeys.add("deg_token");
        encryptedKeys.add("deg_token_issued");
        encryptedKeys.add("deg_token_expires");

        encryptedKeyPrefixes.add("deg_service_response_");
        encryptedKeyPrefixes.add("deg_service_issued_");
    }

    public static PreferenceStore getInstance(final Context context) {
        if (PreferenceStore.instance == null) {
            PreferenceStore.instance = new PreferenceStore(context);
        }

        return PreferenceStore.instance;
    }

    private PreferenceStore(Context context) {
        // The application context is kept so the singleton does not hold an activity. Every
        // section is a private-mode preferences file, opened once.
        this.context = context.getApplicationContext();
        this.degPrefs = this.context.getSharedPreferences("deg", Context.MODE_PRIVATE);
        this.privatePrefs = this.context.getSharedPreferences("private", Context.MODE_PRIVATE);
        this.pushPrefs = this.context.getSharedPreferences("push", Context.MODE_PRIVATE);
        this.smfPrefs = this.context.getSharedPreferences("smf", Context.MODE_PRIVATE);
        this.conPrefs = this.context.getSharedPreferences("con", Context.MODE_PRIVATE);
        this.lockoutPrefs = this.context.getSharedPreferences("lockout", Context.MODE_PRIVATE);
    }

    /**
     * Returns the DEG authentication URL.
     * @return The stored URL, or the default one if none is stored.
     */
    public final String getAuthHostname() {
        final String degHost = getValue("deg", "deg_au_hostname");
        if (TextUtils.isEmpty(degHost)) {
            return "https://auth.carrier.example/DeviceInterface";
        }

        return degHost;
    }

    public final String getServiceResponse(String serviceName) {
        return getValue("deg", "deg_service_response_" + serviceName);
    }

    public final long getServiceIssued(String serviceName) {
        return getLong("deg", "deg_service_issued_" + serviceName);
    }

    /**
     * Returns the most recently received DEG bearer token.
     * @return The most recent bearer token. This may not be valid or active.
     */
    public final String getToken() {
        return getValue("deg", "deg_token");
    }

    public final long getTokenIssued() {
        return getLong("deg", "deg_token_issued");
    }

    public final long getTokenExpires() {
        return getLong("deg", "deg_token_expires");
    }

    /**
     * Returns whether an event change has been stored.
     * @return true if there has been an event change. false otherwise.
     */
    public final boolean isGcmEventChanged() {
        return getBoolean("push", "gcm_event_change");
    }

    /**
     * Returns the locale to use for any localized content.
     * @return The desired locale.
     */
    public final String getGcmLocale() {
        return getValue("push", "gcm_locale");
    }

    /**
     * Returns the stored profile checksum.
     * @return The checksum, or Long.MIN_VALUE if none is stored.
     */
    public final long getGcmProfileChecksum() {
        return getLong("push", "gcm_profile_checksum");
    }

    /**
     * Returns the stored GCM registration ID.
     * @return The last registration ID stored, or an empty string if none is stored or the app
     * version has changed since it was stored.
     */
    public final String getGcmRegistrationId() {
        final String registrationId = getValue("push", "gcm_registration_id");
        if (registrationId.isEmpty()) {
            return "";
        }

        // The ID is only returned while the stored version code matches the installed one. For
        // example, a stored "12" against a current 13 returns "". An unset or non-numeric version
        // reads as Integer.MIN_VALUE and never matches a real version code.
        if (getInt("push", "gcm_app_version") != getAppVersionCode(context)) {
            return "";
        }

        return registrationId;
    }

    /**
     * Returns the URL used for the push server.
     * @return The stored push server URL, or the default one if none is stored.
     */
    public final String getPushServerUrl() {
        final String pushUrl = getValue("smf", "push_server_url");
        if (TextUtils.isEmpty(pushUrl)) {
            return "https://push.carrier.example";
        }

        return pushUrl;
    }

    /**
     * Returns the server URL.
     * @return The stored server URL, or the default one if none is set.
     */
    public final String getServerUrl() {
        final String overrideServer = getValue("smf", "server_url");
        if (TextUtils.isEmpty(overrideServer)) {
            return "https://services.carrier.example";
        }

        return overrideServer;
    }

    /**
     * Returns the QUV path.
     * @return The stored path, or "/quv" if none is stored.
     */
    public final String getQuvPath() {
        final String quvPath = getValue("smf", "quv_path");
        if (TextUtils.isEmpty(quvPath)) {
            return "/quv";
        }

        return quvPath;
    }

    final String getLockPackage() {
        return getValue("con", "lock_package");
    }

    final JSONObject getPrevProxy() {
        final String proxyValue = getValue("con", "prev_proxy");
        try {
            // Unset or unparsable text gives null rather than an empty object.
            return new JSONObject(proxyValue);
        } catch (JSONException ignored) { }

        return null;
    }

    final JSONObject getLockPackageProxy() {
        final String proxyValue = getValue("con", "lock_package_proxy");
        try {
            return new JSONObject(proxyValue);
        } catch (JSONException ignored) { }

        return null;
    }

    public final String getUnlockTime() {
        return getValue("lockout", "unlock_time");
    }

    /**
     * Returns whether the device ID differs from the last reported one.
     * @return true if the device ID has changed. false otherwise.
     */
    public final boolean isDeviceIdChanged() {
        final String lastDeviceId = getValue("push", "gcm_reported_device_id");
        // Absent values compare as "", so an empty device ID matches a never-reported one.
        return !TextUtils.equals(DeviceInfo.getInstance(context).getMeid(), lastDeviceId);
    }

    /**
     * Returns whether the MDN differs from the last reported one.
     * @return true if the MDN has changed. false otherwise.
     */
    public final boolean isMdnChanged() {
        final String lastMdn = getValue("push", "gcm_reported_device_mdn");
        return !TextUtils.equals(DeviceInfo.getInstance(context).getMdn(), lastMdn);
    }

    public final boolean hasStoredKey() {
        return !TextUtils.isEmpty(privatePrefs.getString("stored_key", ""));
    }

    final boolean hasLockPackage() {
        return !TextUtils.isEmpty(getValue("con", "lock_package"));
    }

    public final void setToken(String newToken) {
        this.putValue("deg", "deg_token", newToken);
    }

    public final void setTokenIssuedAndExpires(String issued, String expires) {
        this.putValue("deg", "deg_token_issued", issued);
        this.putValue("deg", "deg_token_expires", expires);
    }

    /**
     * Stores whether an event change occurred.
     * @param eventChanged whether there was an event change.
     */
    public final void setGcmEventChange(boolean eventChanged) {
        this.putValue("push", "gcm_event_change", Boolean.toString(eventChanged));
    }

    /**
     * Sets the locale to use for any localized content.
     * @param locale The desired locale.
     */
    public final void setGcmLocale(String locale) {
        this.putValue("push", "gcm_locale", locale);
    }

    /**
     * Stores the given GCM registration ID together with the current app version code.
     * @param registrationId The new registration ID.
     */
    public final void setGcmRegistrationId(String registrationId) {
        // An empty ID also clears the version, so a later getInt reads Integer.MIN_VALUE rather
        // than a stale version.
        if (TextUtils.isEmpty(registrationId)) {
            this.putValue("push", "gcm_registration_id", "");
            this.putValue("push", "gcm_app_version", "");
            return;
        }

        final int appVersion = getAppVersionCode(context);

        this.putValue("push", "gcm_registration_id", registrationId);
        this.putValue("push", "gcm_app_version", Integer.toString(appVersion));
    }

    /**
     * Sets the stored profile checksum.
     * @param checksum The profile checksum.
     */
    public final void setGcmProfileChecksum(long checksum) {
        this.putValue("push", "gcm_profile_checksum", Long.toString(checksum));
    }

    /**
     * Sets the reported device ID.
     * @param deviceId The current device ID.
     */
    public final void setGcmReportedDeviceId(String deviceId) {
        this.putValue("push", "gcm_reported_device_id", deviceId);
    }

    /**
     * Sets the reported MDN.
     * @param mdn The current MDN.
     */
    public final void setGcmReportedDeviceMdn(String mdn) {
        this.putValue("push", "gcm_reported_device_mdn", mdn);
    }

    public final void setCplusHasDisplayed(boolean hasDisplayed) {
        this.putValue("deg", "cplus_has_displayed", Boolean.toString(hasDisplayed));
    }

    public final void setQuvContextId(String contextId) {
        this.putValue("push", "quv_context_id", contextId);
    }

    public final void setStoredKey(String storedKey) {
        this.putValue("private", "stored_key", storedKey);
    }

    final void setUnlockTime(String newUnlockTime) {
        this.putValue("lockout", "unlock_time", newUnlockTime);
    }

    private static int getAppVersionCode(Context appContext) {
        try {
            return appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) { }

        // -1 when the package cannot be found. The version comparison in getGcmRegistrationId
        // still works, since Integer.MIN_VALUE marks an unset stored version.
        return -1;
    }

    public final synchronized boolean getBoolean(String section, final String key) {
        final String rawValue = getValue(section, key);
        // Only text that parses as true, in any letter case, yields true; empty or any other text
        // gives false.
        return !TextUtils.isEmpty(rawValue) && Boolean.parseBoolean(rawValue);
    }

    private synchronized int getInt(String section, final String key) {
        final String rawValue = getValue(section, key);
        if (TextUtils.isEmpty(rawValue)) {
            // Integer.MIN_VALUE marks both a missing value and a non-numeric one, so callers
            // cannot tell the two apart.
            return Integer.MIN_VALUE;
        }

        try {
            return Integer.parseInt(rawValue);
        } catch (NumberFormatException ignored) { }

        return Integer.MIN_VALUE;
    }

    private synchronized long getLong(String section, final String key) {
        final String rawValue = getValue(section, key);
        if (TextUtils.isEmpty(rawValue)) {
            // Long.MIN_VALUE is the "none" marker for a missing or non-numeric value. The token
            // times are stored as strings, so non-numeric text reads back as this marker.
            return Long.MIN_VALUE;
        }

        try {
            return Long.parseLong(rawValue);
        } catch (NumberFormatException ignored) { }

        return Long.MIN_VALUE;
    }

    public final synchronized String getValue(String section, String key) {
        String val = "";

        switch (section) {
            case "smf":
                val = smfPrefs.getString(key, "");
                break;
            case "deg":
                val = degPrefs.getString(key, "");
                break;
            case "private":
                val = privatePrefs.getString(key, "");
                break;
            case "push":
                val = pushPrefs.getString(key, "");
                break;
            case "con":
                val = conPrefs.getString(key, "");
                break;
            case "lockout":
                val = lockoutPrefs.getString(key, "");
                break;
        }

        // A key is encrypted at rest if it is listed exactly or starts with a listed prefix. For
        // example, "deg_service_response_VoWiFi" matches by prefix. Readers therefore get
        // plaintext and writers pass plaintext.
        if (encryptedKeys.contains(key) || isEncryptedKey(key)) {
            final String decrypted = CryptoUtil.decrypt(context, val);
            // When a stored value is present but decrypts to empty, the entry is reset to ""
            // through putValue, which re-encrypts it. Later reads then take this path no more.
            if (TextUtils.isEmpty(decrypted) && !TextUtils.isEmpty(val)) {
                putValue(section, key, "");
            }

            val = decrypted;
        }

        return val;
    }

    private static boolean isEncryptedKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }

        for (final String prefix : encryptedKeyPrefixes) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    public final synchronized void putValue(String section, String key, String value) {
        // An empty key is ignored silently rather than written.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        String transformedValue = value;
        // Encryption is applied before the section is checked, so an unknown section still throws
        // below.
        if (encryptedKeys.contains(key) || isEncryptedKey(key)) {
            transformedValue = CryptoUtil.encrypt(context, value);
        }

        SharedPreferences.Editor prefEditor = null;

        switch (section) {
            case "smf":
                prefEditor = smfPrefs.edit();
                break;
            case "deg":
                prefEditor = degPrefs.edit();
                break;
            case "private":
                prefEditor = privatePrefs.edit();
                break;
            case "push":
                prefEditor = pushPrefs.edit();
                break;
            case "con":
                prefEditor = conPrefs.edit();
                break;
            case "lockout":
                prefEditor = lockoutPrefs.edit();
                break;
        }

        // Only the six named sections are writable; any other section name throws. getValue, by
        // contrast, returns "" for an unknown section.
        if (prefEditor == null)  {
            throw new IllegalArgumentException("Could not find preferences for: " + section);
        }

        prefEditor.putString(key, transformedValue);
        // apply() writes to disk asynchronously, while the in-memory value is visible to reads at
        // once.
        prefEditor.apply();
    }
}
