package com.evdaro.ms.smf.subscriber;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdaro.ms.smf.SprintSmfClient;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.core.IdentifierProvider;
import com.evdaro.ms.smf.core.LineInfo;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SubscriberManager retrieves information on a phone line
 * and its available add-ons, adds add-ons and swaps devices.
 */
public class SubscriberManager {

    private static final String TAG = "SMF-" + SubscriberManager.class.getSimpleName();

    private final IdentifierProvider deviceInfo;
    private final SprintSmfClient requests;

    /**
     * Process-wide singleton, created on the first getInstance call and never replaced.
     */
    private static SubscriberManager instance;

    /**
     * Returns an instance of this SubscriberManager object.
     *
     * <br/><br/>
     * Uses the <code>Application Context</code>.</p>
     *
     * @param context
     * @return SubscriberManager
     */
    public static synchronized SubscriberManager getInstance(Context context) {
        // Only the first caller's context is used; later calls get the same instance whatever
        // context they pass. The application context is kept because the instance is held in a
        // static field.
        if (instance == null) {
            instance = new SubscriberManager(context.getApplicationContext());
        }
        return instance;
    }

    private SubscriberManager(Context context) {
        // Both helpers are fetched once here and shared by every request method.
        deviceInfo = IdentifierProvider.getInstance(context.getApplicationContext());

        requests = SprintSmfClient.getInstance(context.getApplicationContext());
    }

    /**
     * Adds a subscriber option to the device.
     *
     * <br/><br/>
     * This adds a subscriber option to the device.</p>
     *
     * @param accessToken            smf scope access token
     * @param subscriberOptionCode   this is the specific subscriber option code
     * @return SocOrder
     * @throws GenericErrorException Thrown when an unknown or undefined error occurs.
     * @throws MissingParameterException Thrown when a required parameter is <code>null</code> or invalid.
     * @throws RecoverableAuthException Thrown when the provided <code>accessToken</code> is unverified.
     * @throws UnrecoverableAuthException Thrown when there is an authorization failure.
     */
    public SocOrder addSoc(AccessToken accessToken, String subscriberOptionCode)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        // Only the option code is supplied. The MDN is resolved from the device, and the next bill
        // cycle and effective date parameters are left out of the request.
        return addSocRequest(accessToken, null, subscriberOptionCode, null, null);
    }

    /**
     * Get all of the subscriber options that are available for the device.
     *
     * <br/><br/>
     * This calls  <code>getOptionsByFilter()</code> without a filter.</p>
     * <br/>
     *
     * @param accessToken      smf scope access token
     * @return List<SubscriberOption>
     * @throws GenericErrorException Thrown when an unknown or undefined error occurs.
     * @throws MissingParameterException Thrown when a required parameter is <code>null</code> or invalid.
     * @throws RecoverableAuthException Thrown when the provided <code>accessToken</code> is unverified.
     * @throws UnrecoverableAuthException Thrown when there is an authorization failure.
     */
    public List<SubscriberOption> getSubscriberOptions(AccessToken accessToken)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        // Delegates with a null filter, so no filter parameter is sent.
        return getOptionsByFilter(accessToken, null);
    }

    public List<SubscriberOption> getOptionsByFilter(AccessToken accessToken, String filterValue)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        // Null MDN and MEID make the device's own identifiers be used.
        return getSubscriberOptions(accessToken, null, null, filterValue);
    }

    /**
     * Get all of the subscriber options that are available by a specific filter.
     *
     * <br/><br/>
     * This calls the SMF <code>subscribers/options</code> API
     * with the given filter applied.</p>
     *
     * @param accessToken      smf scope access token
     * @param mdn         the subscriber MDN to look up data for (optional)
     * @param meid        the subscriber MEID to look up data for (optional)
     * @param filter      the options filter (optional)
     * @return List<SubscriberOption>, empty when nothing was found
     * @throws GenericErrorException Thrown when an unknown or undefined error occurs.
     * @throws MissingParameterException Thrown when a required parameter is <code>null</code> or invalid.
     * @throws RecoverableAuthException Thrown when the provided <code>accessToken</code> is unverified.
     * @throws UnrecoverableAuthException Thrown when there is an authorization failure.
     */
    public List<SubscriberOption> getSubscriberOptions(AccessToken accessToken, String mdn, String meid, String filter)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {

        Bundle params = new Bundle();

        // A null or empty filter is left out rather than sent as an empty value.
        if (!TextUtils.isEmpty(filter)) {
            params.putString("filter", filter);
        }
        // type is always available here, while getSubscriberByMdn sends all.
        params.putString("type", "available");

        int apiLevel = requests.getApiLevel();
        // Device identifiers are resolved only when both MDN and MEID are empty. If just one is
        // given, both are sent as passed, so the other goes out null or empty and no lookup
        // happens.
        if (TextUtils.isEmpty(mdn) && TextUtils.isEmpty(meid)) {
            // At API level 3 and up, and at level 2, only flags are set and no MDN or MEID value
            // is added here. Below level 2 the values are looked up before the request.
            if (apiLevel >= 3) {
                params.putBoolean("smf_use_cdma_mdn_req", true);
                params.putBoolean("smf_use_meid_req", true);
            } else if (apiLevel >= 2) {
                params.putBoolean("smf_use_cdma_mdn", true);
                params.putBoolean("smf_use_meid", true);
            } else {
                try {
                    // Any failure from the lookup is swallowed and handled like missing
                    // identifiers.
                    LineInfo telecomIds = deviceInfo.getTelecomIdentifiers(accessToken, 5);
                    mdn = telecomIds.getMdn();
                    meid = telecomIds.getMeid();
                } catch (Exception e) {
                }
                // Both identifiers are required. If either is missing, an empty list is returned
                // without contacting the server.
                if (TextUtils.isEmpty(mdn) || TextUtils.isEmpty(meid)) {
                    return Collections.emptyList();
                }
                params.putString("mdn", mdn);
                params.putString("meid", meid);
            }
        } else {
            params.putString("mdn", mdn);
            params.putString("meid", meid);
        }

        // A null response or one without data gives an empty list, never null.
        JSONObject json = requests.sendAuthenticatedRequest(accessToken, 0, "/smf/2.0/subscribers/options", params);

        if (json != null) {
            if (json.has("data")) {
                // optJSONArray returns null when data is not an array, which is also reported as
                // an empty list.
                JSONArray data = json.optJSONArray("data");
                if (data == null) {
                    return Collections.emptyList();
                }

                int len = data.length();
                // Options keep the server's order, one per array entry.
                List<SubscriberOption> options = new ArrayList<>(len);

                for (int i = 0; i < len; i++) {
                    JSONObject socInfoJson = data.optJSONObject(i);
                    SubscriberOption option = SubscriberOption.fromJson(socInfoJson);
                    options.add(option);
                }

                return options;
            }
        }

        return Collections.emptyList();
    }

    /**
     * Get the subscriber information available for the device.
     *
     * <br/><br/>
     * This calls  <code>getSubscriberByMdn()</code>, to retrieve all possible available subscriber information.</p>
     *
     * @param accessToken      smf scope access token
     * @return Subscriber
     * @throws GenericErrorException Thrown when an unknown or undefined error occurs.
     * @throws MissingParameterException Thrown when a required parameter is <code>null</code> or invalid.
     * @throws RecoverableAuthException Thrown when the provided <code>accessToken</code> is unverified.
     * @throws UnrecoverableAuthException Thrown when there is an authorization failure.
     */
    public Subscriber getSubscriber(AccessToken accessToken)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        // A null MDN makes the device's own line be looked up.
        return getSubscriberByMdn(accessToken, null);
    }

    /**
     * Get all subscriber information for a particular MDN.
     *
     * <br/><br/>
     * This calls the SMF <code>subscribers</code> API.</p>
     *
     * @param accessToken      smf scope access token
     * @param mdn         the subscriber MDN to look up data for (optional)
     * @return Subscriber
     * @throws GenericErrorException Thrown when an unknown or undefined error occurs.
     * @throws MissingParameterException Thrown when a required parameter is <code>null</code> or invalid.
     * @throws RecoverableAuthException Thrown when the provided <code>accessToken</code> is unverified.
     * @throws UnrecoverableAuthException Thrown when there is an authorization failure.
     */
    public Subscriber getSubscriberByMdn(AccessToken accessToken, String mdn)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        Bundle params = new Bundle();
        params.putString("type", "all");

        if (TextUtils.isEmpty(mdn)) {
            // Above API level 1 only the MDN and NAI flags are set. At level 1 the MDN is looked
            // up on the device, and null is returned without a request if that fails or yields
            // nothing.
            if (requests.getApiLevel() > 1) {
                params.putBoolean("smf_use_cdma_mdn", true);
                params.putBoolean("smf_use_cdma_nai", true);
            } else {
                try {
                    mdn = deviceInfo.getTelecomIdentifiers(accessToken, 1).getMdn();
                } catch (Exception e) {
                }
                if (TextUtils.isEmpty(mdn)) {
                    return null;
                }
                params.putString("mdn", mdn);
            }
        } else {
            params.putString("mdn", mdn);
        }

        // Returns null for a null response or one without data. data is removed from the response
        // before it is parsed.
        JSONObject json = requests.sendAuthenticatedRequest(accessToken, 0, "/smf/2.0/subscribers", params);

        if (json != null) {
            if (json.has("data")) {
                JSONObject data = (JSONObject) json.remove("data");
                if (data == null) {
                    return null;
                }
                return Subscriber.fromJson(data);
            }
        }
        return null;
    }

    /**
     * Swaps the current device for the subscriber with a new device.
     *
     * <br/><br/>
     * This calls <code>swapDeviceDetail()</code>
     * without requesting an OTA reprovision.</p>
     * <br/>
     *
     * @param accessToken      smf scope access token
     * @param mdn         the subscriber mdn
     * @return boolean
     * @throws GenericErrorException Thrown when an unknown or undefined error occurs.
     * @throws MissingParameterException Thrown when a required parameter is <code>null</code> or invalid.
     * @throws RecoverableAuthException Thrown when the provided <code>accessToken</code> is unverified.
     * @throws UnrecoverableAuthException Thrown when there is an authorization failure.
     */
    public boolean swapDevice(AccessToken accessToken, String mdn)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        // With no MEID or ICCID the device's own identifiers are used, and no OTA reprovision is
        // asked for.
        return swapDeviceDetail(accessToken, mdn, null, null, false);
    }


    /**
     * Swaps the current device for the subscriber with a new device.
     *
     * <br/><br/>
     * This calls the SMF <code>/subscribers/device/swap</code> API,
     * which allows an OTA reprovision.</p>
     *
     * @param accessToken      smf scope access token
     * @param mdn         the subscriber MDN to swap
     * @param meid        the MEID to swap for (optional)
     * @param iccid       the ICCID to swap for (optional)
     * @param otaProvision     set to true to request an OTA reprovision (API level 6 and up)
     *
     * @return boolean
     * @throws GenericErrorException Thrown when an unknown or undefined error occurs.
     * @throws MissingParameterException Thrown when a required parameter is <code>null</code> or invalid.
     * @throws RecoverableAuthException Thrown when the provided <code>accessToken</code> is unverified.
     * @throws UnrecoverableAuthException Thrown when there is an authorization failure.
     */
    public boolean swapDeviceDetail(AccessToken accessToken, String mdn, String meid, String iccid, boolean otaProvision)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {

        Bundle params = new Bundle();
        // mdn is sent as given, even when null or empty; unlike the other methods there is no
        // device lookup for it.
        params.putString("mdn", mdn);

        int apiLevel = requests.getApiLevel();
        // Below API level 6 an OTA request is dropped silently and the swap goes ahead without it.
        if (otaProvision && apiLevel >= 6) {
            params.putBoolean("smf_use_ota", true);
        }

        // Device values are used only when both MEID and ICCID are empty. If one is given, the
        // other is sent as passed.
        if (TextUtils.isEmpty(meid) && TextUtils.isEmpty(iccid)) {
            if (apiLevel > 1) {
                params.putBoolean("smf_use_meid", true);
                params.putBoolean("smf_use_iccid", true);
            } else {
                try {
                    LineInfo telecomIds = deviceInfo.getTelecomIdentifiers(accessToken, 1);
                    meid = telecomIds.getMeid();
                    iccid = telecomIds.getIccid();
                } catch (Exception e) {
                }
                // At API level 1 both device values must be found, else false is returned without
                // a request.
                if (TextUtils.isEmpty(meid) || TextUtils.isEmpty(iccid)) {
                    return false;
                }
                params.putString("iccid", iccid);
                params.putString("meid", meid);
            }
        } else {
            params.putString("iccid", iccid);
            params.putString("meid", meid);
        }

        // The request type switches at API level 4, and addSocRequest uses the same rule.
        int requestType = apiLevel >= 4 ? 1 : 2;

        JSONObject json = requests.sendAuthenticatedRequest(accessToken, requestType, "/smf/2.0/subscribers/device/swap", params);
        // Any non-null response counts as success; its contents are not checked.
        return json != null;
    }

    /**
     * Sends a request to add a subscriber option to the device.
     *
     * <br/><br/>
     * This calls the SMF <code>subscribers/options/add</code> API,
     * utilizing the subscribers option code on the device.</p>
     *
     * @param accessToken              smf scope access token
     * @param mdn                   the subscriber MDN (optional)
     * @param socCode               the subscriber option code to add (required, else null is returned)
     * @param allowNextBillCycle    if this soc should be added at the next bill cycle (optional)
     * @param effectiveDateMs the millisecond effective date for the soc add (optional)
     *
     * @return SocOrder
     * @throws GenericErrorException Thrown when an unknown or undefined error occurs.
     * @throws MissingParameterException Thrown when a required parameter is <code>null</code> or invalid.
     * @throws RecoverableAuthException Thrown when the provided <code>accessToken</code> is unverified.
     * @throws UnrecoverableAuthException Thrown when there is an authorization failure.
     */
    private SocOrder addSocRequest(AccessToken accessToken, String mdn, String socCode, Boolean allowNextBillCycle, Long effectiveDateMs)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        // A null or empty code returns null before any identifier lookup or request.
        if (TextUtils.isEmpty(socCode)) {
            return null;
        }

        Bundle params = new Bundle();
        params.putString("soc", socCode);

        if (allowNextBillCycle != null) {
            // Sent as the string true or false, and left out entirely when null.
            params.putString("next_bill_cycle", Boolean.toString(allowNextBillCycle.booleanValue()));
        }

        if (effectiveDateMs != null) {
            // Passed through unchanged as a decimal string with no unit conversion, so 1500
            // becomes "1500".
            params.putString("effective_date_ms", Long.toString(effectiveDateMs));
        }

        int apiLevel = requests.getApiLevel();
        // Same API-level rule as getSubscriberOptions, but for the MDN alone. Flags are set at
        // level 2 and up. At level 1 a device lookup runs, and null is returned when no MDN is
        // found.
        if (TextUtils.isEmpty(mdn)) {
            if (apiLevel >= 3) {
                params.putBoolean("smf_use_cdma_mdn_req", true);
            } else if (requests.getApiLevel() >= 2) {
                params.putBoolean("smf_use_cdma_mdn", true);
            } else {
                try {
                    mdn = deviceInfo.getTelecomIdentifiers(accessToken, 1).getMdn();
                } catch (Exception e) {
                }
                if (TextUtils.isEmpty(mdn)) {
                    return null;
                }
                params.putString("mdn", mdn);
            }
        } else {
            params.putString("mdn", mdn);
        }

        int requestType = apiLevel >= 4 ? 1 : 2;

        JSONObject json = requests.sendAuthenticatedRequest(accessToken, requestType, "/smf/2.0/subscribers/options/add", params);

        // A null response or one without data yields null. Otherwise data is removed from the
        // response and parsed into the order.
        if (json != null) {
            if (json.has("data")) {
                JSONObject data = (JSONObject) json.remove("data");
                if (data == null) {
                    return null;
                }
                return SocOrder.fromJson(data);
            }
        }

        return null;
    }


}
