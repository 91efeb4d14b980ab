/*
 * Resolves SIM and device identifiers (GID1, GID2, carrier id and a bit-masked set of line
 * identifiers). It reads local device properties first and asks the carrier service gateway only
 * for what is still empty. One process-wide instance, built from the application context, holds
 * the connector, the VoWiFi status client and the gateway client. Each lookup wraps the optional
 * OAuth token as JSON in a Bundle and consults DeviceInfo. Then, depending on the gateway's
 * reported API level, it sends a numbered transaction request and copies named fields out of the
 * JSON reply. Missing data yields null or an unset field, while the declared exceptions are not
 * caught here.
 */
package com.evdaro.ms.smf.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;
import com.evdaro.ms.smf.SprintSmfClient;
import com.evdaro.ms.smf.VoWifiStatusClient;
import com.evdaro.ms.smf.CarrierServiceConnector;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.internal.net.DeviceInfo;

import org.json.JSONObject;

/**
 * The identifier provider object.
 *
 * This can be used to retrieve an instance of an identifier provider.
 *
 */
public class IdentifierProvider {
    /**
     * Set lazily by getInstance and never cleared, so the clients built on the first call are
     * reused for the life of the process.
     */
    private static IdentifierProvider instance;
    private static final String TAG = "SMF-" + IdentifierProvider.class.getSimpleName();

    private final CarrierServiceConnector connector;
    private final VoWifiStatusClient statusClient;
    private final SprintSmfClient serviceGateway;

    /**
     * Get singleton identifier provider object
     *
     * @param context Context
     * @return Identifier provider object instance
     */
    public static synchronized IdentifierProvider getInstance(Context context) {
        // The synchronized method makes this null check and assignment atomic, so concurrent first
        // calls create one instance; later calls ignore their context argument.
        if (instance == null) {
            instance = new IdentifierProvider(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Internal ctor for initializing singleton instance
     *
     * @param context Context
     */
    private IdentifierProvider(Context context) {
        // connector.context is the context later passed to DeviceInfo in every lookup.
        this.connector = CarrierServiceConnector.getInstance(context.getApplicationContext());
        // Both clients, like the connector, are fetched through their own getInstance with the
        // application context.
        this.statusClient = VoWifiStatusClient.getInstance(context.getApplicationContext());
        this.serviceGateway = SprintSmfClient.getInstance(context.getApplicationContext());
    }

    /**
     * Retrieve the GID1 of the device
     *
     * @param authInfo OAuth access token
     * @return Group Identifier 1. Can return {@code null}
     */
    public String getGid1(AccessToken authInfo) throws GenericErrorException,
            MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        // The bundle is built before the local check although it is only sent on the gateway path;
        // with a null token no smf_oauth_token entry is added and the gateway receives an empty
        // bundle.
        Bundle bundle = new Bundle();

        if (authInfo != null) {
            bundle.putString("smf_oauth_token", authInfo.toJsonString());
        }

        // First check the device properties
        DeviceInfo info = DeviceInfo.getInstance(this.connector.context);
        String result = info.getGid1();
        // TextUtils.isEmpty treats both null and an empty string as unknown, so a blank device
        // value falls through to the gateway.
        if (!TextUtils.isEmpty(result)) {
            return result;
        }
        // Below gateway API level 2 no request is sent and the method returns null.
        if (this.serviceGateway.getApiLevel() >= 2) {
            JSONObject json = this.serviceGateway.sendTransactionRequest(6, bundle);
            if (json == null) {
                return null;
            }
            if (json.has("gid1")) {
                // The has check means an absent key skips to the final null, while a present key
                // returns its value through optString.
                return json.optString("gid1", null);
            }
        }
        return null;
    }

    /**
     * Retrieve the GID2 of the device
     *
     * @param authInfo OAuth Access token
     * @return Group Identifier 2. Can return {@code null}
     */
    public String getGid2(AccessToken authInfo) throws GenericErrorException,
            MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        Bundle bundle = new Bundle();

        if (authInfo != null) {
            bundle.putString("smf_oauth_token", authInfo.toJsonString());
        }

        // First check the device properties
        DeviceInfo info = DeviceInfo.getInstance(this.connector.context);
        String result = info.getGid2();
        if (!TextUtils.isEmpty(result)) {
            return result;
        }
        if (this.serviceGateway.getApiLevel() >= 2) {
            // Same flow as getGid1, but with transaction 7 and the gid2 key.
            JSONObject json = this.serviceGateway.sendTransactionRequest(7, bundle);
            if (json == null) {
                return null;
            }
            if (json.has("gid2")) {
                return json.optString("gid2", null);
            }
        }
        return null;
    }

    /**
     * Retrieve the carrier id of the device
     *
     * @param authInfo OAuth Access token
     * @return Carrier id. Can return {@code null}
     */
    public String getCarrierId(AccessToken authInfo) throws GenericErrorException,
            MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        Bundle bundle = new Bundle();

        if (authInfo != null) {
            bundle.putString("smf_oauth_token", authInfo.toJsonString());
        }

        // First check the device properties
        DeviceInfo info = DeviceInfo.getInstance(this.connector.context);
        String result = info.getCarrierId();
        if (!TextUtils.isEmpty(result)) {
            return result;
        }
        // Carrier id needs gateway API level 4 rather than 2; on levels 2 and 3 the method returns
        // null whenever the device property is empty.
        if (this.serviceGateway.getApiLevel() >= 4) {
            JSONObject json = this.serviceGateway.sendTransactionRequest(8, bundle);
            if (json == null) {
                return null;
            }
            if (json.has("carrierId")) {
                return json.optString("carrierId", null);
            }
        }
        return null;
    }

    /**
     * Retrieve the telecom identifiers of the device
     *
     * @param authInfo OAuth Access token
     * @param types    Bit mask of the requested telecom identifiers
     * @return Line information. Can return {@code null}
     */
    public LineInfo getTelecomIdentifiers(AccessToken authInfo, int types)
            throws GenericErrorException, MissingParameterException,
            RecoverableAuthException, UnrecoverableAuthException {
        Bundle bundle = new Bundle();

        if (authInfo != null) {
            bundle.putString("smf_oauth_token", authInfo.toJsonString());
        }

        // First check the device properties
        DeviceInfo info = DeviceInfo.getInstance(this.connector.context);

        // Fields are filled only for requested bits; unrequested ones keep whatever LineInfo's
        // constructor leaves in them.
        LineInfo li = new LineInfo();

        // Clear the bit of every identifier already known from the device properties
        if ((types & 0x1) == 0x1) {
            li.mdn = info.getMdn();
            if (!TextUtils.isEmpty(li.getMdn())) {
                types = types & ~0x1;
            }
        }
        if ((types & 0x2) == 0x2) {
            li.msid = info.getMsid();
            if (!TextUtils.isEmpty(li.getMsid())) {
                types = types & ~0x2;
            }
        }
        // Each bit is tested and cleared independently, so the order of these checks does not
        // change the final mask.
        if ((types & 0x200) == 0x200) {
            li.cdmaNai = info.getNai();
            if (!TextUtils.isEmpty(li.getCdmaNai())) {
                types = types & ~0x200;
            }
        }
        if ((types & 0x100) == 0x100) {
            li.euimid = info.getEuimid();
            if (!TextUtils.isEmpty(li.getEuimid())) {
                types = types & ~0x100;
            }
        }
        if ((types & 0x10) == 0x10) {
            li.iccid = info.getIccid();
            if (!TextUtils.isEmpty(li.getIccid())) {
                types = types & ~0x10;
            }
        }
        if ((types & 0x40) == 0x40) {
            li.imei = info.getImei();
            if (!TextUtils.isEmpty(li.getImei())) {
                types = types & ~0x40;
            }
        }
        if ((types & 0x20) == 0x20) {
            li.imsi = info.getImsi();
            if (!TextUtils.isEmpty(li.getImsi())) {
                types = types & ~0x20;
            }
        }
        if ((types & 0x4) == 0x4) {
            li.meid = info.getMeid();
            if (!TextUtils.isEmpty(li.getMeid())) {
                types = types & ~0x4;
            }
        }
        if ((types & 0x80) == 0x80) {
            li.msisdn = info.getMsisdn();
            if (!TextUtils.isEmpty(li.getMsisdn())) {
                types = types & ~0x80;
            }
        }
        if ((types & 0x400) == 0x400) {
            li.impu = info.getImpu();
            if (!TextUtils.isEmpty(li.getImpu())) {
                types = types & ~0x400;
            }
        }
        if ((types & 0x800) == 0x800) {
            li.impi = info.getImpi();
            if (!TextUtils.isEmpty(li.getImpi())) {
                types = types & ~0x800;
            }
        }
        // Example: types 0x13 asks for mdn, msid and iccid. If the device knows mdn and iccid but
        // not msid, the mask ends as 0x2 and only msid goes to the gateway. Bit 0x8
        // (authentication token) has no device property, so a mask containing it never reaches
        // zero here.
        if (types == 0) {
            return li;
        }

        if (this.serviceGateway.getApiLevel() >= 2) {
            // Only the bits still set after the device checks are sent, so the gateway is asked
            // just for identifiers the device left empty.
            bundle.putInt("smf_telecom_identifiers", types);
            JSONObject json = this.serviceGateway.sendTransactionRequest(5, bundle);
            // A null reply returns the partly filled LineInfo with its device values intact.
            if (json == null) {
                return li;
            }
            // A field is replaced only when its key is present, so absent keys keep the device
            // value, including any empty string read earlier. Keys are not checked against the
            // mask, so a reply field overwrites even when its bit was not requested.
            if (json.has("mdn")) {
                li.mdn = json.optString("mdn", null);
            }
            if (json.has("msid")) {
                li.msid = json.optString("msid", null);
            }
            if (json.has("cdma_nai")) {
                li.cdmaNai = json.optString("cdma_nai", null);
            }
            // authenticationToken has no device source and on this path is filled only from the
            // reply.
            if (json.has("authenticationToken")) {
                li.authenticationToken = json.optString("authenticationToken", null);
            }
            if (json.has("euimid")) {
		li.euimid = json.optString("euimid", null);
            }
            if (json.has("iccid")) {
                li.iccid = json.optString("iccid", null);
            }
            if (json.has("imei")) {
                li.imei = json.optString("imei", null);
            }
            if (json.has("imsi")) {
                li.imsi = json.optString("imsi", null);
            }
            if (json.has("meid")) {
                li.meid = json.optString("meid", null);
            }
            if (json.has("msisdn")) {
                li.msisdn = json.optString("msisdn", null);
            }
            if (json.has("impu")) {
                li.impu = json.optString("impu", null);
            }
            if (json.has("impi")) {
                li.impi = json.optString("impi", null);
            }
        } else { // Older API level; query the identifiers one by one
            // Execute query only if it was not populated already

            if ((types & 0x1) == 0x1) {
                // Below API level 2 each identifier is a separate request. Only mdn, msid,
                // authentication token, iccid, imsi and meid are fetched, so other requested bits
                // leave their fields as read from the device.
                JSONObject json = this.serviceGateway.sendTransactionRequest(0, bundle);
                // Unlike the newer path there is no has check, so a reply lacking the key sets the
                // field to null.
                if (json != null) {
                    li.mdn = json.optString("mdn", null);
                }
            }
            if ((types & 0x2) == 0x2) {
                JSONObject json = this.serviceGateway.sendTransactionRequest(1, bundle);
                if (json != null) {
                    li.msid = json.optString("msid", null);
                }
            }
            if ((types & 0x8) == 0x8) {
                // The authentication token comes from the status client rather than the gateway.
                // It is passed the AccessToken itself instead of the bundle, and the value is read
                // from the token key.
                JSONObject json = this.statusClient.sendRequest(authInfo, 2, null);
                if (json != null) {
                    li.authenticationToken = json.optString("token", null);
                }
            }
            if ((types & 0x10) == 0x10) {
                JSONObject json = this.serviceGateway.sendTransactionRequest(3, bundle);
                if (json != null) {
                    li.iccid = json.optString("iccid", null);
                }
            }
            if ((types & 0x20) == 0x20) {
                JSONObject json = this.serviceGateway.sendTransactionRequest(4, bundle);
                if (json != null) {
                    li.imsi = json.optString("imsi", null);
                }
            }
            if ((types & 0x4) == 0x4) {
                JSONObject json = this.serviceGateway.sendTransactionRequest(2, bundle);
                if (json != null) {
                    // The meid field is read from the deviceId key of this reply.
                    li.meid = json.optString("deviceId", null);
                }
            }
        }
        // Returns whatever was gathered; a requested identifier can still be null or empty when
        // neither source supplied it.
        return li;
    }
}
