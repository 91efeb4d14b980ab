/*
 * Registers the device's push token with a push server from a background IntentService.
 * onHandleIntent only acts on two actions, when Play Services are usable and this package matches
 * the name SignatureVerifier reports (or none is reported). It takes the stored registration id,
 * or fetches a Firebase token when none is stored, and calls registerDevice when the id is new or
 * a value saved in PreferenceStore no longer matches the device. registerDevice builds a JSON
 * payload from the carrier, identifier, build, event, app-version and locale builders, signs the
 * request with an HMAC and posts it. On a confirmed success it saves the values that later runs
 * compare against.
 */
package com.evdaro.ms.smf.internal.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evdaro.net.profile.AndroidProfile;
import com.evdaro.ms.smf.PreferenceStore;
import com.evdaro.ms.smf.internal.http.HttpRequest;
import com.evdaro.ms.smf.internal.http.HttpResponse;
import com.evdaro.ms.smf.internal.net.CryptoUtil;
import com.evdaro.ms.smf.internal.net.DeviceInfo;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;
import com.evdaro.ms.smf.provider.BaseProviderApplication;
import com.evdaro.ms.smf.provider.PushProvider;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcmRegisterService extends IntentService {
    private static final String LOG_TAG = "SMF-" + FcmRegisterService.class.getSimpleName();

    /**
     * The tag doubles as the name IntentService gives its worker thread.
     */
    public FcmRegisterService() {
        super(LOG_TAG);
    }

    /**
     * IntentService calls this on its worker thread, so intents sent to this service are handled
     * one after another and their PreferenceStore reads and writes run in that order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();

        // When the reported package name is empty, any app running this service proceeds.
        // Otherwise only the app whose own package name equals it does.
        String trustedPackageName = SignatureVerifier.getTrustedPackageName(this);
        boolean isTrustedPackageNameEmpty = TextUtils.isEmpty(trustedPackageName);
        boolean isPackageNameEqual =
                TextUtils.equals(trustedPackageName, getPackageName());

        // Only run when no trusted package is known or this app is the trusted one
        if (isTrustedPackageNameEmpty || isPackageNameEqual) {

            // Any other action does nothing. Because the literal sits on the left, a null action
            // also does nothing instead of throwing.
            if ("com.evdaro.ms.smf.action.GCM_REGISTER".equals(action)
                    || "com.evdaro.ms.smf.action.QUV_REPORT".equals(action)) {
                // Without Play Services no Firebase token can be fetched, so nothing is registered
                // or compared.
                if (PlayServicesChecker.isPlayServicesAvailable(this)) {
                    PreferenceStore prefs = PreferenceStore.getInstance(this);

                    String registrationId = prefs.getGcmRegistrationId();
                    // check if GCM token needs to be uploaded again
                    boolean bGcmProfileChanged = prefs.isGcmEventChanged();
                    if ("com.evdaro.ms.smf.action.QUV_REPORT".equals(action)) {
                        // A QUV_REPORT intent can force a re-upload: an extra of 0 sets the flag,
                        // while a missing extra defaults to 1 and leaves the stored flag
                        // unchanged. The flag is persisted, so a later GCM_REGISTER still sees it
                        // until registerDevice clears it after a success.
                        bGcmProfileChanged |= intent.getIntExtra("smf_event_state_changed", 1) == 0;
                        prefs.setGcmEventChange(bGcmProfileChanged);
                    }
                    // With no stored id, the Firebase token is saved before registering. If that
                    // upload fails, the next intent takes the else branch and retries only when
                    // one of its change checks fires.
                    if (TextUtils.isEmpty(registrationId)) {
                        // When getToken yields no token, nothing is stored, and a later intent
                        // starts over at this branch.
                        String token = FirebaseInstanceId.getInstance().getToken();
                        if (!TextUtils.isEmpty(token)) {
                            prefs.setGcmRegistrationId(token);
                            registerDevice(token);
                        }
                    } else {
                        // check for device change
                        if (bGcmProfileChanged ||
                                prefs.isDeviceIdChanged() ||
                                prefs.isMdnChanged() ||
                                getDeviceProfileHash() != prefs.getGcmProfileChecksum() ||
                                !TextUtils.equals(getPreferredLocaleId(), prefs.getGcmLocale())) {
                            // Re-registration happens when the event flag is set, PreferenceStore
                            // reports a changed device id or MDN, the build checksum differs from
                            // the one saved after the last success, or the current locale id
                            // differs from the saved one. The stored id is reused, not fetched
                            // again from Firebase.
                            registerDevice(registrationId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the same five Build fields that getDeviceProfileHash feeds into the checksum, so the
     * profile uploaded and the checksum saved afterwards describe the same build.
     */
    private JSONObject buildDeviceProfile() throws JSONException {
        JSONObject androidProfile = new JSONObject();
        androidProfile.put("manufacturer", Build.MANUFACTURER);
        androidProfile.put("model", Build.MODEL);
        androidProfile.put("versionIncremental", Build.VERSION.INCREMENTAL);
        androidProfile.put("versionRelease", Build.VERSION.RELEASE);
        androidProfile.put("versionSdkInt", Build.VERSION.SDK_INT);
        return androidProfile;
    }

    /**
     * Each field after meid has its own try, so a JSONException on one is reported (only when
     * isUidTrusted holds for this process's uid) and the remaining fields are still added. A
     * failure on meid propagates to the caller and aborts the payload.
     */
    private JSONObject buildCarrierInfo() throws JSONException {
        Configuration config = getResources().getConfiguration();
        DeviceInfo di = DeviceInfo.getInstance(this);
        // Account for carrier info
        JSONObject carrierInfo = new JSONObject();

        carrierInfo.put("meid", di.getMeid());
        try {
            carrierInfo.put("mdn", di.getMdn());
        } catch (JSONException ex) {
            if (SignatureVerifier.isUidTrusted(this, Process.myUid())) {
                FirebaseCrash.report(ex);
            }
        }
        try {
            // mcc and mnc come from the resource configuration and are sent as decimal strings, so
            // an mcc of 310 becomes "310".
            carrierInfo.put("mcc", Integer.toString(config.mcc));
        } catch (JSONException ex) {
            if (SignatureVerifier.isUidTrusted(this, Process.myUid())) {
                FirebaseCrash.report(ex);
            }
        }
        try {
            carrierInfo.put("mnc", Integer.toString(config.mnc));
        } catch (JSONException ex) {
            if (SignatureVerifier.isUidTrusted(this, Process.myUid())) {
                FirebaseCrash.report(ex);
            }
        }
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager is treated as PHONE_TYPE_NONE and is therefore reported
            // as 0.
            int phoneType = (telephonyManager != null) ? telephonyManager.getPhoneType() :
                    TelephonyManager.PHONE_TYPE_NONE;
            // Maps platform phone types to the payload's own codes: GSM becomes 1, CDMA becomes 2,
            // and every other type becomes 0.
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    carrierInfo.put("phoneType", 1);
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    carrierInfo.put("phoneType", 2);
                    break;
                default:
                    carrierInfo.put("phoneType", 0);
                    break;
            }
        } catch (JSONException ex) {
            if (SignatureVerifier.isUidTrusted(this, Process.myUid())) {
                FirebaseCrash.report(ex);
            }
        }
        return carrierInfo;
    }

    /**
     * Returns a one-element array holding the push provider's sender id. When the application is
     * not a BaseProviderApplication or yields no provider, the element put is null.
     */
    private JSONArray buildEventsArray() {
        Context context = getApplicationContext();
        PushProvider provider = null;
        String senderId = null;
        if (context instanceof BaseProviderApplication) {
            provider =
                    (PushProvider)context.getSystemService("smf_push_provider");
            if (provider != null) {
                senderId = provider.getSenderId();
            }
        }

        JSONArray events = new JSONArray();
        events.put(senderId);
        return events;
    }

    /**
     * Failures in the carrier meid, build profile, events or registration id propagate as
     * JSONException to registerDevice, which then returns false. The serial, app version and
     * device attributes only report their failures and leave their part out or empty.
     */
    private String buildRegistrationPayload(String registrationId) throws JSONException {
        JSONObject registration = new JSONObject();
        registration.put("carrierIdentifierGroup", buildCarrierInfo());
        // Account for device identifiers
        try {
            JSONObject androidIdentifierGroup = new JSONObject();
            // From Android O the serial comes from Build.getSerial, which throws SecurityException
            // when the app lacks phone-state permission. That exception is caught, so the payload
            // then simply has no androidIdentifierGroup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                androidIdentifierGroup.put("serial", Build.getSerial());
            } else {
                androidIdentifierGroup.put("serial", Build.SERIAL);
            }
            registration.put("androidIdentifierGroup", androidIdentifierGroup);
        } catch (JSONException | SecurityException ex) {
            if (SignatureVerifier.isUidTrusted(this, Process.myUid())) {
                FirebaseCrash.report(ex);
            }
        }
        registration.put("androidProfile", buildDeviceProfile());
        registration.put("events", buildEventsArray());
        // account for Google registration info
        JSONObject gcmRegistrant = new JSONObject();
        gcmRegistrant.put("registrationId", registrationId);
        registration.put("gcmRegistrant", gcmRegistrant);

        // account for app version info
        JSONObject androidAppVersion = new JSONObject();
        try {
            // If the package lookup fails, androidAppVersion is still added as an empty object.
            // The versionName is prefixed with the package name, so version 1.2 of com.example.app
            // is sent as "com.example.app-1.2".
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pi != null) {
                androidAppVersion.put("versionName", getPackageName() + "-" + pi.versionName);
                androidAppVersion.put("versionCode", Integer.toString(pi.versionCode));
            }
        } catch (PackageManager.NameNotFoundException ex) {
            if (SignatureVerifier.isUidTrusted(this, Process.myUid())) {
                FirebaseCrash.report(ex);
            }
        }
        registration.put("androidAppVersion", androidAppVersion);

        // hiddenSMS is sent only when this app's package equals the one SignatureVerifier reports,
        // and an empty report never matches here, unlike in onHandleIntent. From Lollipop MR1 on,
        // the device must also be SMS capable.
        boolean isSpm2Enabled = false;
        String trustedPackageName = SignatureVerifier.getTrustedPackageName(this);

        if(TextUtils.equals(trustedPackageName, getPackageName())) {
            isSpm2Enabled = true;
            // on newer releases require an SMS capable device
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null || !tm.isSmsCapable()) {
                    isSpm2Enabled = false;
                }
            }
        }

        if(isSpm2Enabled) {
            // mark this as a hidden SMS device
            JSONArray deviceAttributes = null;
            try {
                deviceAttributes = new JSONArray();
                deviceAttributes.put("hiddenSMS");
                registration.put("deviceAttributes", deviceAttributes);
            } catch (JSONException ex) {
                if (SignatureVerifier.isUidTrusted(this, Process.myUid())) {
                    FirebaseCrash.report(ex);
                }
            }
        }
        // This is the same locale id that registerDevice saves on success and that onHandleIntent
        // compares against.
        registration.put("preferredLocaleId", getPreferredLocaleId());
        return registration.toString();
    }

    /**
     * Takes the first preferred locale and falls back to en_US when no id can be derived, which
     * also covers a null configuration or locale. From Lollipop the language tag has hyphens
     * replaced by underscores, so zh-Hant-TW becomes zh_Hant_TW. Earlier releases cut
     * Locale.toString before its second underscore, so en_US_POSIX becomes en_US.
     */
    private String getPreferredLocaleId() {
        String localeId = null;
        Configuration config = getResources().getConfiguration();
        Locale preferredLocale = null;
        if (config != null) {
            // get the preferred locale of the device
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                preferredLocale = config.getLocales().get(0);
            } else {
                //noinspection deprecation
                preferredLocale = config.locale;
            }
            if (preferredLocale != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    localeId = preferredLocale.toLanguageTag();
                    if (!TextUtils.isEmpty(localeId)) {
                        localeId = localeId.replace('-', '_');
                    }
                } else {
                    localeId = preferredLocale.toString();
                    // limit to language and country
                    int idx = localeId.indexOf('_');
                    if (idx != -1) {
                        try {
                            idx = localeId.indexOf('_', idx + 1);
                        } catch (Exception ex) {
                            idx = -1;
                        }
                        if (idx != -1) {
                            localeId = localeId.substring(0, idx);
                        }
                    }
                }
            }
        }
        if (TextUtils.isEmpty(localeId)) {
            localeId = "en_US";
        }
        return localeId;
    }

    /**
     * Returns a checksum of the device's build profile, used to detect that the
     * device profile has changed and the device needs to be registered again.
     *
     * @return checksum of the device build profile
     */
    private long getDeviceProfileHash() {
        AndroidProfile profile = new AndroidProfile();
        profile.manufacturer = Build.MANUFACTURER;
        profile.model = Build.MODEL;
        profile.versionIncremental = Build.VERSION.INCREMENTAL;
        profile.versionSdkInt = Build.VERSION.SDK_INT;
        profile.versionRelease = Build.VERSION.RELEASE;

        // onHandleIntent compares this value with the checksum that registerDevice saved after its
        // last success.
        return profile.computeChecksum();
    }

    /**
     * Returns true only when the server confirms success. onHandleIntent ignores the result, so a
     * failure just leaves PreferenceStore unchanged, and the change checks decide whether a later
     * intent retries.
     */
    private boolean registerDevice(String registrationId) {

        PreferenceStore prefs = PreferenceStore.getInstance(this);
        try {
            String pushToken = null;
            String pushId = null;
            Context context = getApplicationContext();
            PushProvider provider = null;

            if (context instanceof BaseProviderApplication) {
                provider = (PushProvider)context.getSystemService("smf_push_provider");
                if (provider != null) {
                    pushToken = provider.getPushToken();
                    pushId = provider.getDeviceId();
                }
            }

            // Both the provider's push token and device id are needed to build and sign the
            // Authorization header, so without either nothing is sent.
            if (TextUtils.isEmpty(pushToken) || TextUtils.isEmpty(pushId)) {
                return false;
            }
            String payload = buildRegistrationPayload(registrationId);

            // The URL is the push server URL, then the QUV path, then the fixed registrations
            // path. The date header, body and method are all set before buildSigningString reads
            // the request.
            HttpRequest req =
                    new HttpRequest(this, prefs.getPushServerUrl() + prefs.getQuvPath() +
                            "/device/android/v1/registrations")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("x-spr-date", HttpRequest.dateFormat.format(new Date()))
                    .setBody(payload)
                    .setMethod("POST");

            String sigString = CryptoUtil.buildSigningString(req);
            // The signature uses HmacSHA1 keyed with the provider's device id over the signing
            // string, and the header sends it as "SPWS1 token:signature".
            String hmacSig = CryptoUtil.hmacBase64("HmacSHA1", pushId, sigString);

            // Authorization is added only after signing, so it is not part of the signed string.
            req.addHeader("Authorization", "SPWS1 " + pushToken + ":" + hmacSig);
            HttpResponse resp = req.execute();

            // Any status below 400 counts, but success also needs standardResponse.success to be
            // true. A missing standardResponse or deviceIdentifier throws JSONException, which
            // makes the call return false.
            if (resp != null && resp.statusCode < 400) {
                JSONObject respJson = new JSONObject(resp.body);
                JSONObject stdResp = respJson.getJSONObject("standardResponse");

                boolean bSuccess = stdResp.optBoolean("success", false);

                if (bSuccess) {
                    String servId = respJson.getString("deviceIdentifier");

                    DeviceInfo di = DeviceInfo.getInstance(context);

                    // The values saved below are what onHandleIntent's change checks compare
                    // against next time. Clearing the event flag stops a forced re-upload from
                    // repeating.
                    long profileHash = getDeviceProfileHash();

                    // we have an ok response so everything is good

                    // save the server device id, the reported device id and MDN,
                    // the profile checksum and the locale
                    prefs.setQuvContextId(servId);
                    prefs.setGcmReportedDeviceId(di.getMeid());
                    prefs.setGcmReportedDeviceMdn(di.getMdn());
                    prefs.setGcmEventChange(false);
                    prefs.setGcmProfileChecksum(profileHash);
                    prefs.setGcmLocale(getPreferredLocaleId());
                    return true;
                }
            }

        } catch (JSONException ex) {
            // registration failed, report it through the return value
        }
        return false;
    }
}
