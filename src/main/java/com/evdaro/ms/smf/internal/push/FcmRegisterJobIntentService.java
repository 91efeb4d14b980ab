/*
 * Runs queued work that posts this device's push registration to the server and caches what was
 * reported. onHandleWork accepts GCM_REGISTER and QUV_REPORT, folds a QUV_REPORT event flag into
 * PreferenceStore, then calls sendRegistration either when no registration id is cached, fetching
 * the FCM token first, or when the event flag, device id, MDN, device fingerprint or locale
 * differs from what was last reported. sendRegistration builds the JSON body from the build*Json
 * helpers, signs the request with HMAC-SHA1 keyed by the provider's device id, and on a success
 * reply stores the fingerprint, locale and identifiers that the next run compares against.
 */
package com.evdaro.ms.smf.internal.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;
import android.support.v4.app.JobIntentService;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evdaro.ms.smf.PreferenceStore;
import com.evdaro.ms.smf.internal.net.DeviceInfo;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;
import com.evdaro.ms.smf.internal.http.HttpRequest;
import com.evdaro.ms.smf.internal.http.HttpResponse;
import com.evdaro.ms.smf.internal.net.CryptoUtil;
import com.evdaro.ms.smf.provider.BaseProviderApplication;
import com.evdaro.ms.smf.provider.PushProvider;
import com.evdaro.net.profile.AndroidProfile;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcmRegisterJobIntentService extends JobIntentService {

    private static final String logTag = "SMF-" + FcmRegisterJobIntentService.class.getSimpleName();

    public static void enqueueRegistration(Context context, Intent intent) {
        // JobIntentService needs the same job id for all work enqueued for one service class, so
        // 2004 must not vary between calls.
        enqueueWork(context, FcmRegisterJobIntentService.class, 2004, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        String action = intent.getAction();

        String pkgName = SignatureVerifier.getTrustedPackageName(this);
        boolean found = !TextUtils.isEmpty(pkgName);
        boolean prividged = TextUtils.equals(pkgName, getPackageName());
        // An empty trusted package name lets the work go on; only a different non-empty name stops
        // it.
        if (found && !prividged) return;

        // A null action fails both equals checks and is dropped as well.
        if (!"com.evdaro.ms.smf.action.GCM_REGISTER".equals(action) && !"com.evdaro.ms.smf.action.QUV_REPORT".equals(action))
            return;

        //Google Play Services SDK
        if (!PlayServicesChecker.isPlayServicesAvailable(this))
            return;

        //Cached or new token
        PreferenceStore prefs = PreferenceStore.getInstance(this);
        // Empty after FcmInstanceIdService purges the cache on a new token, which sends this run
        // down the fetch-and-register branch.
        String registrationId = prefs.getGcmRegistrationId();

        //Doing registration for event changes
        boolean eventChanged = prefs.isGcmEventChanged();
        // An extra of 0 marks an event change, while a missing extra defaults to 1 and keeps the
        // stored flag. The flag is written back before sending, so a failed send leaves it set for
        // the next run; only a successful sendRegistration clears it.
        if ("com.evdaro.ms.smf.action.QUV_REPORT".equals(action)) {
            int val = intent.getIntExtra("smf_event_state_changed", 1);
            if (val == 0)
                eventChanged = true;
            prefs.setGcmEventChange(eventChanged);
        }

        // The fetched token is cached before the send, even if the send then fails, and a null
        // token ends the work with nothing sent.
        if (TextUtils.isEmpty(registrationId)) {
            registrationId = FirebaseInstanceId.getInstance().getToken();
            if (!TextUtils.isEmpty(registrationId)) {
                //since registrationId is changed, prefs is updated too
                prefs.setGcmRegistrationId(registrationId);
                sendRegistration(registrationId);
            }
        } else {
            // Resends only when something reported has changed: the stored event flag, the device
            // id or MDN change flags, the Build-based fingerprint against the stored checksum, or
            // the current locale against the stored one.
            if (!(eventChanged
                    || prefs.isDeviceIdChanged()
                    || prefs.isMdnChanged()
                    || getDeviceFingerprint() != prefs.getGcmProfileChecksum()
                    || !TextUtils.equals(getPreferredLocale(), prefs.getGcmLocale())))
                return;

            sendRegistration(registrationId);
        }

   }

    /**
     * Carries the same five Build fields that getDeviceFingerprint copies into its profile.
     */
    private JSONObject buildDeviceJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
        json.put("versionIncremental", Build.VERSION.INCREMENTAL);
        json.put("versionRelease", Build.VERSION.RELEASE);
        json.put("versionSdkInt", Build.VERSION.SDK_INT);

        return json;
    }

    /**
     * Each field after meid has its own try, so one failed put is reported for a trusted uid and
     * skipped without losing the rest, while a failure on meid propagates to the caller.
     */
    private JSONObject buildCarrierJson() throws JSONException {
        Configuration config = getResources().getConfiguration();
        DeviceInfo devInfo = DeviceInfo.getInstance(this);
        JSONObject json = new JSONObject();

        json.put("meid", devInfo.getMeid());

        try {
            json.put("mdn", devInfo.getMdn());
        } catch (JSONException e) {
            if (SignatureVerifier.isUidTrusted(this, Process.myUid()))
                FirebaseCrash.report(e);
        }

        try {
            // Configuration reports 0 for an undefined MCC, so "0" is sent then; the same holds
            // for the MNC below.
            json.put("mcc", Integer.toString(config.mcc));
        } catch (JSONException e) {
            if (SignatureVerifier.isUidTrusted(this, Process.myUid()))
                FirebaseCrash.report(e);
        }

        try {
            json.put("mnc", Integer.toString(config.mnc));
        } catch (JSONException e) {
            if (SignatureVerifier.isUidTrusted(this, Process.myUid()))
                FirebaseCrash.report(e);
        }

        try {
            TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Maps the phone type to the body's own codes: GSM 1, CDMA 2, anything else or a
            // missing TelephonyManager 0.
            switch (telMan != null ? telMan.getPhoneType() : -1) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    json.put("phoneType", 1);
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    json.put("phoneType", 2);
                    break;
                default:
                    json.put("phoneType", 0);
                    break;
            }
        } catch (JSONException e) {
            if (SignatureVerifier.isUidTrusted(this, Process.myUid()))
                FirebaseCrash.report(e);
        }

        return json;
    }

    /**
     * Returns a one-element array holding the provider's sender id; when the application is not a
     * BaseProviderApplication or no provider is returned, that element is null.
     */
    private JSONArray buildEventsJson() {

        String fcmSenderId = null;

        Context appContext = getApplicationContext();
        if (appContext instanceof BaseProviderApplication) {
            //Get sender ID
            PushProvider provider = (PushProvider) appContext.getSystemService("smf_push_provider");
            if (provider != null) {
                fcmSenderId = provider.getSenderId();
            }
        }

        JSONArray json = new JSONArray();
        json.put(fcmSenderId);

        return json;
    }

    /**
     * The carrier, device, events, registrant, app version and locale entries are always present,
     * while androidIdentifierGroup and deviceAttributes are added only when their steps succeed or
     * apply.
     */
    private String buildRegistrationJson(String registrationId) throws JSONException {
        JSONObject json = new JSONObject();

        //<> carrier attributes
        json.put("carrierIdentifierGroup", buildCarrierJson());

        try {
            JSONObject serialNumberJson = new JSONObject();
            // Build.SERIAL is deprecated from O, so getSerial is used there. Where the app may not
            // read the serial, getSerial throws and no androidIdentifierGroup is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serialNumberJson.put("serial", Build.getSerial());
            } else {
                serialNumberJson.put("serial", Build.SERIAL);
            }
            json.put("androidIdentifierGroup", serialNumberJson);
        } catch (JSONException | SecurityException e) {
            if (SignatureVerifier.isUidTrusted(this, Process.myUid()))
                FirebaseCrash.report(e);
        }

        //<> device attributes
        json.put("androidProfile", buildDeviceJson());

        //<> events
        json.put("events", buildEventsJson());

        //<> gcmRegistrant
        JSONObject gcmRegistrantJson = new JSONObject();
        gcmRegistrantJson.put("registrationId", registrationId);
        json.put("gcmRegistrant", gcmRegistrantJson);

        //<> AppVersion
        JSONObject appVersionJson = new JSONObject();
        // If the package lookup fails, androidAppVersion is sent as an empty object.
        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pkgInfo != null) {
                // The name is prefixed with the package, e.g. versionName 1.2 gives
                // "<package>-1.2".
                appVersionJson.put("versionName", getPackageName() + "-" + pkgInfo.versionName);
                appVersionJson.put("versionCode", Integer.toString(pkgInfo.versionCode));
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (SignatureVerifier.isUidTrusted(this, Process.myUid()))
                FirebaseCrash.report(e);
        }
        json.put("androidAppVersion", appVersionJson);

        //<> deviceAttributes
        String trustedPackage = SignatureVerifier.getTrustedPackageName(this);
        // hiddenSMS is sent only when this app is the trusted package and, from API 22, the device
        // also reports SMS capability; below API 22 the package match alone decides.
        boolean hiddenSms = TextUtils.equals(trustedPackage, getPackageName());
        if (hiddenSms && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            hiddenSms = telMan != null && telMan.isSmsCapable();
        }

        if (hiddenSms) {
            try {
                JSONArray attrJson = new JSONArray();
                attrJson.put("hiddenSMS");
                json.put("deviceAttributes", attrJson);
            } catch (JSONException e) {
                if (SignatureVerifier.isUidTrusted(this, Process.myUid()))
                    FirebaseCrash.report(e);
            }
        }

        //<> preferredLocaleId
        json.put("preferredLocaleId", getPreferredLocale());

        return json.toString();
    }

    /**
     * Returns the first configured locale with underscores: from API 21 toLanguageTag gives en-US,
     * which becomes en_US, while below 21 Locale.toString is cut before a second underscore, so
     * en_US_POSIX gives en_US. The result is both sent and stored for comparison, so its format
     * must stay the same between runs, and it falls back to en_US when empty.
     */
    private String getPreferredLocale() {
        String ret = null;

        Configuration config = getResources().getConfiguration();
        if (config != null) {
            Locale primaryLoc;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                primaryLoc = config.getLocales().get(0);
            } else {
                primaryLoc = config.locale;
            }
            if (primaryLoc != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //RFC 5646
                    ret = primaryLoc.toLanguageTag();
                    if (!TextUtils.isEmpty(ret))
                        ret = ret.replace('-', '_');
                } else {
                    String locStr = primaryLoc.toString();
                    int startIdx = 0;
                    int endIdx = locStr.indexOf('_', startIdx);
                    if (endIdx != -1) {
                        endIdx++;
                        try {
                            endIdx = locStr.indexOf('_', endIdx);
                        } catch (Exception e) {
                            endIdx = -1;
                        }
                    }
                    if (endIdx != -1)
                        ret = locStr.substring(startIdx, endIdx);
                    else
                        ret = locStr;
                }
            }

        }

        if (TextUtils.isEmpty(ret)) {
            //Wildcard locale
            ret = "en_US";
        }

        return ret;
    }

    /**
     * The checksum is stored after a successful send and compared in onHandleWork, so an unchanged
     * build causes no resend.
     */
    private long getDeviceFingerprint() {
        AndroidProfile profile = new AndroidProfile();
        profile.manufacturer = Build.MANUFACTURER;
        profile.model = Build.MODEL;
        profile.versionIncremental = Build.VERSION.INCREMENTAL;
        profile.versionSdkInt = Build.VERSION.SDK_INT;
        profile.versionRelease = Build.VERSION.RELEASE;

        return profile.computeChecksum();
    }

    /**
     * Returns true only when the server answers below 400 and standardResponse.success is true;
     * without both a push token and a device id from the provider no request is made and false is
     * returned.
     */
    private boolean sendRegistration(String registrationId) {
        boolean ret = false;

        PreferenceStore prefs = PreferenceStore.getInstance(this);

        try {
            String pushToken = null;
            String deviceId = null;
            Context appContext = getApplicationContext();
            if (appContext instanceof BaseProviderApplication) {
                //Get push token, device id from provider.
                PushProvider provider = (PushProvider) appContext.getSystemService("smf_push_provider");
                if (provider != null) {
                    pushToken = provider.getPushToken();
                    deviceId = provider.getDeviceId();
                }
            }

            if (!TextUtils.isEmpty(pushToken) && !TextUtils.isEmpty(deviceId)){

                //Forge payload
                String payload = buildRegistrationJson(registrationId);

                //Url
                String urlStr = prefs.getPushServerUrl() + prefs.getQuvPath() + "/device/android/v1/registrations";

                //Get response from server
                HttpRequest httpReq = new HttpRequest(this, urlStr)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("x-spr-date", HttpRequest.dateFormat.format(new Date()))
                        .setBody(payload)
                        .setMethod("POST");
                // The Authorization value is "SPWS1 <pushToken>:<Base64 HMAC-SHA1 keyed by
                // deviceId>" over the signing string, computed once the body and other headers are
                // set and before execute.
                StringBuilder sb = new StringBuilder();
                sb.append("SPWS1 ").append(pushToken).append(":");
                String signStr = CryptoUtil.buildSigningString(httpReq);
                String hmacDigest = CryptoUtil.hmacBase64("HmacSHA1", deviceId, signStr);
                sb.append(hmacDigest);
                httpReq.addHeader("Authorization", sb.toString());
                HttpResponse httpRes = httpReq.execute();

                // Any status below 400 is parsed as JSON, so a body that is not JSON or lacks
                // standardResponse or deviceIdentifier throws JSONException and yields false.
                if (httpRes != null && httpRes.statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    //Parse response and update prefs
                    JSONObject jsonObj = new JSONObject(httpRes.body);
                    JSONObject jsonStdRes = jsonObj.getJSONObject("standardResponse");
                    if (jsonStdRes != null) {
                        boolean success = jsonStdRes.optBoolean("success", false);
                        if (success) {
                            ret = true;

                            // After success, the context id plus the meid, MDN, cleared event
                            // flag, fingerprint and locale are stored for later runs to compare
                            // against.
                            String contextId = jsonObj.getString("deviceIdentifier");

                            DeviceInfo devInfo = DeviceInfo.getInstance(appContext);
                            long fingerprint = getDeviceFingerprint();
                            prefs.setQuvContextId(contextId);
                            prefs.setGcmReportedDeviceId(devInfo.getMeid());
                            prefs.setGcmReportedDeviceMdn(devInfo.getMdn());
                            prefs.setGcmEventChange(false);
                            prefs.setGcmProfileChecksum(fingerprint);
                            prefs.setGcmLocale(getPreferredLocale());
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // Only JSONException is caught here, and it leaves the result false.
            ret = false;
        }

        return ret;
    }

}
