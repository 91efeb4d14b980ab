package com.evdaro.ms.smf.internal.deg;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.PreferenceStore;
import com.evdaro.ms.smf.internal.http.HttpRequest;
import com.evdaro.ms.smf.internal.http.HttpResponse;
import com.evdaro.ms.smf.internal.net.CryptoUtil;
import com.evdaro.ms.smf.internal.net.DeviceInfo;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;
import com.evdaro.ms.smf.provider.BaseProviderApplication;
import com.evdaro.ms.smf.provider.EventTracker;

import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The client responsible for running the DEG EAP-AKA authentication flow.
 */
public class DegClient {
    private static final String TAG = "SMF-" + DegClient.class.getSimpleName();
    private final String serviceUrl;
    private final Context appContext;

    /**
     * Each instance serves a single request flow; serviceUrl is the DEG endpoint for that flow,
     * and appContext supplies preferences, device info and connectivity.
     */
    private DegClient(Context context, String serviceUrl) {
        appContext = context;
        this.serviceUrl = serviceUrl;
    }

    /**
     * Requests a token for access to the specified service name, if one is
     * needed and not already available.
     *
     * @param context           the Context to get preference from.
     * @param serviceName       the name of the service to request authorization.
     * @param retryOnErrorState whether to ignore a previously stored response
     * @return the characteristic store which contains the token data or null if an error occurred.
     */
    public static CharacteristicStore requestService(Context context, String serviceName, boolean retryOnErrorState) {
        // An empty service name never reaches the cache or the network.
        if (TextUtils.isEmpty(serviceName)) {
            return null;
        }
        PreferenceStore store = PreferenceStore.getInstance(context);
        DeviceInfo device = DeviceInfo.getInstance(context);
        CharacteristicStore result = null;
        String json = null;
        String cachedVersion = null;
        // Check if an existing response from the DEG is already available
        String imsi = device.getImsi();
        String mdn = device.getMdn();
        // A cached response is reused only when retryOnErrorState is false and the IMSI and MDN
        // stored with it both match the current, non-empty values. A changed SIM or number forces
        // a fresh request.
        json = store.getServiceResponse(serviceName);
        boolean validToken = false;
        if (!TextUtils.isEmpty(json) && !retryOnErrorState) {
            String lastImsi = store.getValue("deg", "deg_imsi");
            String lastMdn = store.getValue("deg", "deg_mdn");
            if (!TextUtils.isEmpty(imsi) && TextUtils.equals(imsi, lastImsi) &&
                    !TextUtils.isEmpty(mdn) && TextUtils.equals(mdn, lastMdn)) {
                result = new CharacteristicStore(context);
                // The cached document must parse and carry an APPLICATION characteristic whose
                // AppID equals serviceName. Otherwise it is treated as absent.
                if (result.parse(json) && TextUtils.equals(result.getCharacteristicValue("APPLICATION", serviceName,
                        "AppID"), serviceName)) {
                    String valStr = result.getCharacteristicValue("VERS", null, "validity");
                    // The cached version is kept even when its token has expired, so the renewal
                    // request below can report it. It stays null if the cache was rejected.
                    cachedVersion = result.getCharacteristicValue("VERS", null, "version");
                    try {
                        // validity is in seconds and issued is in milliseconds. For example,
                        // validity 3600 issued at 1,000,000 ms stays valid until 3,601,000 ms. A
                        // missing validity makes parseLong throw, which leaves the token invalid.
                        long validity = Long.parseLong(valStr);
                        long issued = store.getServiceIssued(serviceName);
                        if (System.currentTimeMillis() < issued + (validity * 1000)) {
                            validToken = true;
                        }
                    } catch (NumberFormatException e) {
                        // Crash reports are sent only when this process's UID passes the signature
                        // check.
                        if (SignatureVerifier.isUidTrusted(context, Process.myUid())) {
                            FirebaseCrash.report(e);
                        }
                    }
                }
            }
        }
        // If not, request a new one

        if (!validToken) {

            // Get SIP username and terminal ID
            String sipUsername = device.getImpi();
            String termId = device.getDeviceId();
            // Both identifiers are required request parameters, so without either no request is
            // attempted.
            if (TextUtils.isEmpty(sipUsername) || TextUtils.isEmpty(termId)) {
                return null;
            }

            // Cannot proceed without a provisioned MDN
            String currentMdn = device.getMdn();
            // An MDN starting with six zeros counts as unprovisioned, the same as an empty one.
            boolean mdnProvisioned = (!TextUtils.isEmpty(currentMdn) && !currentMdn.startsWith("000000"));
            if (!mdnProvisioned) {
                return null;
            }

            // Build parameters
            Bundle parms = new Bundle();
            parms.putString("service_name", serviceName);
            parms.putString("sip_username", sipUsername);
            parms.putString("terminal_id", termId);
            // "0" tells the gateway there is no prior version; otherwise the version from the
            // cached response is echoed back.
            parms.putString("version", TextUtils.isEmpty(cachedVersion) ? "0" :
                    cachedVersion);
            String model = Build.MODEL;
            // The model and OS release are cut to their first 10 characters. For example, a
            // 14-character model sends only its first 10.
            if (model.length() > 10) {
                model = model.substring(0, 10);
            }
            parms.putString("terminal_model", model);
            String version = Build.VERSION.RELEASE;
            if (version.length() > 10) {
                version = version.substring(0, 10);
            }
            parms.putString("terminal_version", version);

            // Learn and set the BT device name, if possible
            try {
                // The adapter may be absent, or getName may throw without Bluetooth permission.
                // Either way the name is simply left out.
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                String bt_name = bt != null ? bt.getName() : null;
                if (!TextUtils.isEmpty(bt_name)) {
                    parms.putString("friendly_device_name", bt_name);
                }
            } catch (Exception e) {
                // No-op
            }

            // Get the service URL, falling back to the default one
            String hostname = store.getValue("deg", "deg_sc_hostname");
            // A hostname saved under deg_sc_hostname overrides the built-in default.
            if (TextUtils.isEmpty(hostname)) {
                hostname = "https://deg.gateway.example/DEGDROIDInterface";
            }

            // Run EAP-AKA authentication flow to obtain new token data
            CharacteristicStore resp = new DegClient(context, hostname).sendRequest(parms);

            // On failure nothing below is written, so the previously cached response and IMSI/MDN
            // pair stay as they were.
            if (resp == null) {
                // Failed - do not proceed
                return null;
            }

            // Store IMSI/MDN relationship
            store.putValue("deg", "deg_imsi", imsi);
            store.putValue("deg", "deg_mdn", mdn);

            // Store the service response which we obtained
            String serResp = CryptoUtil.decrypt(resp.context, resp.encryptedXml);
            store.putValue("deg", "deg_service_response_" + serviceName, serResp);
            if (TextUtils.isEmpty(serResp)) {
                store.putValue("deg", "deg_service_issued_" + serviceName, "");
            } else {
                store.putValue("deg", "deg_service_issued_" + serviceName, Long.toString
                        (System.currentTimeMillis()));
            }

            Context app = context.getApplicationContext();
            // Event tracking happens only inside a BaseProviderApplication that exposes the
            // smf_deg_provider service.
            if (app instanceof BaseProviderApplication) {
                EventTracker provider = (EventTracker) app.getSystemService
                        ("smf_deg_provider");
                if (provider != null) {
                    // Falls back to 82800 seconds (23 hours) when the response has no parseable
                    // validity.
                    long vld = 82800;
                    try {
                        String vldityStr = resp.getCharacteristicValue("VERS", null, "validity");
                        vld = Long.parseLong(vldityStr);
                    } catch (NumberFormatException e) {
                        // No-op
                    }
                    provider.trackEvent(serviceName, store.getServiceIssued(serviceName), vld);
                }
            }

            // Return the characteristic store
            result = resp;
        }
        return result;
    }

    /**
     * Obtains the current session token.
     *
     * @param context Context used to obtain system services.
     * @return The current session token to use, or null if one is not available.
     */
    public static String getToken(Context context) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        String token = store.getToken();
        long valid = store.getTokenExpires();
        long issued = store.getTokenIssued();
        // The token counts as valid only if it is non-empty and now is before issued plus validity
        // seconds converted to milliseconds.
        boolean validToken = !TextUtils.isEmpty(token) && System.currentTimeMillis()
                < issued + (valid * 1000);

        // If no token exists, obtain one
        if (!validToken) {
            // Get terminal ID
            String termId = DeviceInfo.getInstance(context).getDeviceId();
            // Without a terminal ID no request is made, and null is returned even if an expired
            // token is stored.
            if (TextUtils.isEmpty(termId)) {
                return null;
            }

            // Get the service URL
            String hostname = store.getAuthHostname();

            // Build service request
            Bundle parms = new Bundle();
            parms.putString("terminal_id", termId);
            // sendRequest saves any token found in the responses through storeToken, so the fresh
            // value is read back from the store rather than from resp.
            CharacteristicStore resp = new DegClient(context, hostname).sendRequest(parms);
            if (resp != null) {
                token = store.getToken();
            } else {
                token = null;
            }
        }

        return token;
    }

    /**
     * Builds the String response payload which should be included in a EAP-AKA response message.
     *
     * @param identity   the user identity parameter required for building the key to encrypt CHALLENGE_RESPONSE.
     * @param packet     the packet which contains the current EAP-AKA parameters being processed, etc.
     * @param eapPayload encoded EAP payload input data to use in building the response.
     * @return the String response payload.
     */
    private static String buildAkaResponse(String identity, EapAkaCodec.AkaPacket packet, String eapPayload) {
        // Returns null on empty input, lengths that overrun the buffer, or key derivation failure.
        // The caller treats null as a failed step.
        if (TextUtils.isEmpty(identity) || TextUtils.isEmpty(eapPayload)) {
            return null;
        }
        byte[] eapPayloadBytes = Base64.decode(eapPayload, Base64.NO_WRAP);
        String result = null;
        if (eapPayloadBytes != null && eapPayloadBytes.length > 0) {
            // The first byte of the ICC answer selects the reply: 0xDB builds a challenge
            // response, 0xDC a resync reply, and anything else the fixed error packet.
            if (eapPayloadBytes[0] == (byte) 0xDB) {
                // Check for minimal message length up to attribute length
                if (eapPayloadBytes.length < 2) {
                    return null;
                }
                // The attribute must fit in the buffer; for example, a length byte of 8 needs at
                // least 10 bytes.
                int attrLen = eapPayloadBytes[1];
                if ((2 + attrLen) > eapPayloadBytes.length) {
                    return null;
                }
                // Save the attribute value for later hashing
                byte[] dataToHash = Arrays.copyOfRange(eapPayloadBytes, 2, 2 + attrLen);
                // Pad with zeros for hmac computation later
                int pad = (4 - dataToHash.length % 4) % 4;
                if (pad > 0) {
                    // Pad
                    byte[] paddedResp = new byte[dataToHash.length + pad];
                    System.arraycopy(dataToHash, 0, paddedResp, 0, dataToHash.length);
                    for (int p = dataToHash.length; p < paddedResp.length; p++) {
                        paddedResp[p] = 0;
                    }
                    dataToHash = paddedResp;
                    attrLen += pad;
                }
                // Initialize
                byte[] hmacKey = EapAkaCodec.deriveKey(identity, eapPayloadBytes);

                if (hmacKey == null) {
                    // Failure during EAP-AKA processing
                    return null;
                }

                // The 4-byte EAP header plus 28 fixed bytes (type/subtype/reserved, AT_RES header,
                // 20-byte AT_MAC) plus the RES bytes. For example, attrLen 8 gives 40.
                int eapTotalLen = (4 + 28 + attrLen);
                ByteBuffer bufRes = ByteBuffer.allocate(eapTotalLen);
                // EAP Response (code 2) of type 23 (EAP-AKA), subtype 1. It echoes the request
                // identifier so the server can match the reply.
                bufRes.put((byte) 2).put((byte) packet.eapHeader.identifier)
                        .putShort((short) eapTotalLen).put((byte) 23)
                        .put((byte) 1).putShort((short) 0);
                // AT_RES carries its length in 4-byte units and the RES length in bits. For
                // example, 8 RES bytes give a length of 3 and 64 bits.
                bufRes.put((byte) 3).put((byte) ((4 + attrLen) /
                        4)).putShort((short) (8 * (attrLen - pad))).put
                        (dataToHash);
                // The MAC is computed over the packet with its own AT_MAC value all zeros, so the
                // field starts zeroed.
                byte[] macZeros = new byte[16];
                Arrays.fill(macZeros, (byte) 0); // Fill with zeroes
                bufRes.put((byte) 11).put((byte)
                        5).putShort
                        ((short) 0).put(macZeros);
                // HMAC-SHA1 yields 20 bytes, but only the first 16 fit into AT_MAC.
                byte[] macResult = CryptoUtil.hmac("HmacSHA1", hmacKey, bufRes.array());
                // Truncate to first 128 bits
                macResult = Arrays.copyOfRange(macResult, 0, 16); // [0:15]
                // The packet is rebuilt identically except for the computed MAC, because the
                // hashed buffer had to keep the zeroed field.
                ByteBuffer bufResCalc = ByteBuffer.allocate(eapTotalLen);
                bufResCalc.put((byte) 2).put((byte) packet.eapHeader.identifier)
                        .putShort((short) eapTotalLen).put((byte) 23)
                        .put((byte) 1).putShort((short) 0);
                bufResCalc.put((byte) 3).put((byte) ((4 + attrLen) /
                        4)).putShort((short) (8 * (attrLen - pad))).put
                        (dataToHash);
                bufResCalc.put((byte) 11).put((byte)
                        5).putShort((
                        short) 0).put(macResult);
                // Encode the challenge to base64 and send to server
                result = Base64.encodeToString(bufResCalc.array(), Base64.NO_WRAP);
            } else if (eapPayloadBytes[0] == (byte) 0xDC) {
                // Check for minimal message length up to attribute length
                if (eapPayloadBytes.length < 2) {
                    return null;
                }
                int attrLen = eapPayloadBytes[1];
                if ((2 + attrLen) > eapPayloadBytes.length) {
                    return null;
                }
                // Save the attribute value for the response
                byte[] dataOut = Arrays.copyOfRange(eapPayloadBytes, 2, 2 + attrLen);
                // 8 bytes of EAP/AKA headers, 2 attribute header bytes and the data; for example,
                // 14 data bytes give 24. The subtype and attribute type are both 4, and the
                // attribute length byte is fixed at 4.
                ByteBuffer bufRes = ByteBuffer.allocate(8 + dataOut.length + 2);
                bufRes.put((byte) 2).put((byte) packet.eapHeader.identifier)
                        .putShort((short) (8 + dataOut.length + 2)).put((byte) 23)
                        .put((byte) 4).putShort((short) 0);
                bufRes.put((byte) 4).put((byte) 4).put(dataOut);
                // Encode the resync response to base64 and send to server
                eapPayloadBytes = bufRes.array();
                result = Base64.encodeToString(eapPayloadBytes, Base64.NO_WRAP);
            } else {
                // Any other result: answer with a fixed error packet
                ByteBuffer ackPayload = ByteBuffer.allocate(12);
                // Subtype 14 with attribute 22 and a code of 0, sent regardless of what the ICC
                // returned.
                ackPayload.put((byte) 2).put((byte) packet.eapHeader.identifier)
                        .putShort((short) 12).put((byte) 23).put((byte) 14).putShort((short) 0);
                ackPayload.put((byte) 22).put((byte) 1).putShort((short)
                        0);
                eapPayloadBytes = ackPayload.array();
                result = Base64.encodeToString(eapPayloadBytes, Base64.NO_WRAP);
            }
        }
        return result;
    }

    /**
     * Encodes the RAND and AUTN values of the EAP request received from the server.
     *
     * @param pktIn     the request packet which contains the current EAP-AKA parameters being processed, etc.
     * @param useBase64 true to encode as Base64, false to use {@link CryptoUtil#toHex(byte[])}
     * @return the String with the encoded EAP payload, format: [RAND_LEN][RAND][AUTN_LEN][AUTN]
     */
    private static String encodeEapPayload(EapAkaCodec.AkaPacket pktIn, boolean useBase64) {
        // Only an EAP Request (code 1) of type EAP-AKA with subtype 1 is encoded; anything else
        // yields null.
        if (!(pktIn.eapHeader.code == 1 && pktIn.eapHeader.type == 23)) {
            return null;
        }
        if (!(pktIn.eapHeader.type == 23 && pktIn.akaHeader != null && pktIn.akaHeader.subtype ==
                1)) {
            return null;
        }
        EapAkaCodec.AkaAttribute subAtt = null;
        SparseArray<EapAkaCodec.AkaAttribute> attributes = pktIn.attributes;
        // Attribute keys 1 and 2 supply RAND and AUTN. Each value is copied from data offset 2 (after
        // the two reserved bytes) to the end of the attribute's data.
        subAtt = attributes.get(1, null);
        if (subAtt == null) {
            return null;
        }
        // Save values for later hashing
        byte[] pktIn_RAND = Arrays.copyOfRange(subAtt.data, 2, subAtt.dataLength);

        subAtt = attributes.get(2);
        if (subAtt == null) {
            return null;
        }
        byte[] pktIn_AUTN = Arrays.copyOfRange(subAtt.data, 2, subAtt.dataLength);

        // RAND
        ByteBuffer bufOut = ByteBuffer.allocate(pktIn_RAND.length + pktIn_AUTN.length + 2);
        // Each value gets a one-byte length prefix. For example, two 16-byte values give 34 bytes:
        // 0x10, RAND, 0x10, AUTN.
        bufOut.put((byte) pktIn_RAND.length).put(pktIn_RAND).put((byte) pktIn_AUTN.length).put
                (pktIn_AUTN);
        String result = null;
        // The caller picks the encoding, trying Base64 first and hex second.
        if (useBase64) {
            result = Base64.encodeToString(bufOut.array(), Base64.NO_WRAP);
        } else {
            result = CryptoUtil.toHex(bufOut.array());
        }
        return result;
    }

    /**
     * Obtains the encoded EAP-AKA challenge, if one exists.
     *
     * @param response the Characteristic store obtained from the DEG authentication request.
     * @return the encoded EAP-AKA challenge from the store, or null if one does not exist.
     */
    private static String getEapAkaChallenge(CharacteristicStore response) {
        // Looked up by type EAP-AKA with no AppID filter; an empty value counts as no challenge.
        String eapString = response.getCharacteristicValue("EAP-AKA", null, "EAP-AKA Challenge");

        if (TextUtils.isEmpty(eapString)) {
            return null;
        }

        return eapString;
    }

    /**
     * Performs a single stage of the EAP-AKA authentication flow.
     *
     * @param exchange The object holding state information about the flow.
     */
    private void performAuthExchange(ExchangeState exchange) {
        PreferenceStore store = PreferenceStore.getInstance(appContext);
        DeviceInfo device = DeviceInfo.getInstance(appContext);

        // Get IMSI
        String imsi = device.getImsi();
        // Without an IMSI the step fails. A null response and config end the flow in sendRequest.
        if (TextUtils.isEmpty(imsi)) {
            exchange.response = null;
            exchange.config = null;
            return;
        }

        // Get IMSI as EAP-AKA identity
        String reauthIdentity = "0" + imsi + "@nai.epc.mnc120.mcc310.3gppnetwork.org";

        // Prepare request
        Bundle parms = new Bundle();
        // Caller parameters are copied, so the keys added below never change exchange.params.
        if (exchange.params != null && !exchange.params.isEmpty()) {
            parms.putAll(exchange.params);
        }
        // EAP_PAYLD is present only on a continuation step. A first step sends either the identity
        // packet, or, while a stored token is within its validity, the Base64 identity plus that
        // token.
        if (!parms.containsKey("EAP_PAYLD")) {
            String token = store.getToken();
            long valid = store.getTokenExpires();
            long issued = store.getTokenIssued();
            if (TextUtils.isEmpty(token) || System.currentTimeMillis() >= issued + (valid * 1000)) {
                // Initial authentication
                parms.putString("IMSI_EAP", EapAkaCodec.buildIdentityPacket(reauthIdentity));
            } else {
                // Supplying valid token
                String base64Encoded = Base64.encodeToString(reauthIdentity.getBytes(),
                        Base64.NO_WRAP);
                parms.putString("IMSI", base64Encoded);
                parms.putString("token", token);
            }
        }

        HttpRequest msg = new HttpRequest(appContext, exchange.url).setMethod("GET").addParams(parms);
        ConnectivityManager connManager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // Anything other than a connected Wi-Fi network, including no active network at all, marks
        // the request as cellular.
        if (activeNetwork == null || !activeNetwork.isConnected() || activeNetwork.getType() !=
                ConnectivityManager.TYPE_WIFI) {
            // Not connected over Wi-Fi
            msg.mobileAllowed = true;
        }
        // Cookies set by the previous step keep the server-side session across steps.
        if (exchange.cookies != null) {
            msg.headers.putAll(exchange.cookies);
        }

        // Send request
        exchange.response = msg.execute(); // blocking call

        // A null response means the request failed outright, so config is cleared too and
        // sendRequest sees a plain failure.
        if (exchange.response == null) {
            // Failed - do not proceed
            exchange.response = null;
            exchange.config = null;
            return;
        }

        // A non-successful status keeps the response with config still null and retry false, so
        // sendRequest acts on the status code.
        if (!exchange.response.isSuccessful()) {
            // Nothing to parse
            return;
        } else {
            // Parse XML
            exchange.config = new CharacteristicStore(appContext);
            // A body that does not parse fails the whole flow. A parsed body has its token saved
            // before the challenge is examined.
            if (!exchange.config.parse(exchange.response.body)) {
                exchange.response = null;
                exchange.config = null;
                return;
            } else {
                // Store token
                storeToken(exchange.config);
            }
            // Extract challenge, if present
            String eapString = getEapAkaChallenge(exchange.config);

            if (!TextUtils.isEmpty(eapString)) {
                byte[] eapBytes = Base64.decode(eapString, Base64.NO_WRAP);
                EapAkaCodec.AkaPacket akaMessage = new EapAkaCodec.AkaPacket();
                EapAkaCodec.EapPacket eapPkt = null;
                // At least 5 bytes are needed for the EAP header: code, identifier, 2-byte
                // big-endian length and type.
                if (eapBytes != null && eapBytes.length > 0 && 5 <= eapBytes.length) {
                    // Decode that into an EapPacket
                    ByteBuffer buf = null;
                    eapPkt = new EapAkaCodec.EapPacket();
                    eapPkt.eapHeader = new EapAkaCodec.EapHeader();
                    eapPkt.eapHeader.code = eapBytes[0];
                    eapPkt.eapHeader.identifier = eapBytes[1];
                    byte[] shortArr = new byte[]{eapBytes[2], eapBytes[3]};
                    buf = ByteBuffer.wrap(shortArr);
                    eapPkt.eapHeader.length = buf.getShort();
                    eapPkt.eapHeader.type = eapBytes[4];

                    // Shuttle the remaining payload data for next stage processing
                    eapPkt.typeData = Arrays.copyOfRange(eapBytes, 5, eapBytes
                            .length);
                }

                if (eapPkt != null) {
                    akaMessage.eapHeader = eapPkt.eapHeader; // EAP Header
                    byte[] pktIn_Data = eapPkt.typeData;
                    int offset = 0;

                    if (pktIn_Data != null && pktIn_Data.length > 0) {
                        // For EAP-AKA the attributes begin 3 bytes into the data; for other types
                        // they begin at once.
                        if (eapPkt.eapHeader.type == 23) {
                            if (3 > eapBytes.length) {
                                akaMessage = null;
                            } else {
                                offset = 3;
                                // Save a copy of the AKA-specific header
                                EapAkaCodec.AkaHeader header = new EapAkaCodec.AkaHeader();
                                header.subtype = pktIn_Data[0];
                                akaMessage.akaHeader = header;
                            }
                        } else {
                            offset = 0;
                        }

                        // If nothing follows the offset, attributes stay unset and the encoding
                        // step below fails.
                        if (akaMessage != null && offset < pktIn_Data.length) {
                            // Shuttle the remaining payload data for next stage processing
                            akaMessage.typeData = Arrays.copyOfRange(pktIn_Data, offset, pktIn_Data
                                    .length);
                            // Parse the EAP message attributes into a SparseArray
                            // which allows for accurate index matching during subsequent
                            // processing
                            akaMessage.attributes = EapAkaCodec.AkaPacket.parseAttributes(akaMessage.typeData);
                        }
                    } else {
                        akaMessage = null;
                    }
                } else {
                    akaMessage = null;
                }

                // Any decode failure ends the flow.
                if (akaMessage == null) {
                    // Failed, do not proceed
                    exchange.response = null;
                    exchange.config = null;
                    return;
                }

                String result = null;
                try {
                    result = encodeEapPayload(akaMessage, true);
                } catch (Exception e) {
                    if (SignatureVerifier.isUidTrusted(appContext, Process.myUid())) {
                        FirebaseCrash.report(e);
                    }
                }

                if (TextUtils.isEmpty(result)) {
                    // Failed
                    exchange.response = null;
                    exchange.config = null;
                    return;
                }

                // The ICC is asked first with Base64 input. An empty answer triggers one retry
                // with the same values in hex.
                eapString = device.getIccAuthentication(result);
                if (TextUtils.isEmpty(eapString)) {
                    // Retry with the alternate encoding
                    result = encodeEapPayload(akaMessage, false);
                    eapString = device.getIccAuthentication(result);
                }

                try {
                    // An exception while building the reply, for example from an odd ICC answer,
                    // counts as a failed step.
                    eapString = buildAkaResponse(reauthIdentity, akaMessage, eapString);
                } catch (Exception e) {
                    if (SignatureVerifier.isUidTrusted(appContext, Process.myUid())) {
                        FirebaseCrash.report(e);
                    }
                    eapString = null;
                }

                if (TextUtils.isEmpty(eapString)) {
                    // Failed
                    exchange.response = null;
                    exchange.config = null;
                    return;
                }
                // Store parameters and perform next step
                exchange.retry = true;
                exchange.nextParams = new Bundle();
                if (exchange.params != null && !exchange.params.isEmpty()) {
                    exchange.nextParams.putAll(exchange.params);
                }
                exchange.nextParams.putString("EAP_PAYLD", eapString);
                // Set-Cookie values are replayed as the Cookie header; the list is null when the
                // server set none.
                List<String> cookies = exchange.response.headers.containsKey("Set-Cookie") ? exchange
                        .response.headers.get("Set-Cookie") : null;
                exchange.nextCookies = new HashMap<String, List<String>>();
                exchange.nextCookies.put("Cookie", cookies);
            }
        }
    }

    /**
     * Sends an HTTP request to the DEG to request/obtain a service token.
     *
     * @param parms Query parameters for the GET request.
     * @return the parsed response document, or null if an error occurred.
     */
    private CharacteristicStore sendRequest(Bundle parms) {
        CharacteristicStore result = null;

        // Configure exchange
        ExchangeState exchange = new ExchangeState();
        exchange.url = serviceUrl;
        exchange.params = parms;

        // Run until we get to the end of the exchange
        boolean keepGoing = true;
        // Counts non-terminal steps, and the loop stops after the sixth. Those branches null the
        // response, so the result is then null.
        int safety = 0;
        while (keepGoing) {
            performAuthExchange(exchange);
            if (exchange.response == null) {
                // Failure
                return null;
            } else if (exchange.retry) {
                // Advance to the next step
                exchange.params = exchange.nextParams;
                exchange.cookies = exchange.nextCookies;
                exchange.response = null;
                exchange.config = null;
                exchange.nextParams = null;
                exchange.nextCookies = null;
                exchange.retry = false;
                safety++;
            } else {
                // 511 clears the stored token, so a resend without EAP_PAYLD falls back to
                // identity-based authentication.
                if (exchange.response.statusCode == 511) {
                    PreferenceStore store = PreferenceStore.getInstance(appContext);
                    store.setToken("");
                    store.setTokenIssuedAndExpires("", "");
                    exchange.retry = false;
                    exchange.nextParams = null;
                    exchange.nextCookies = null;
                    exchange.response = null;
                    exchange.config = null;
                    safety++;
                } else if (exchange.response.statusCode == HttpURLConnection.HTTP_CONFLICT) {
                    // 409 resends the same parameters without friendly_device_name.
                    if (exchange.params != null) {
                        exchange.params.remove("friendly_device_name");
                    }
                    exchange.retry = false;
                    exchange.nextParams = null;
                    exchange.nextCookies = null;
                    exchange.response = null;
                    exchange.config = null;
                    safety++;
                } else {
                    // Authentication flow complete (success or failure of the DEG program itself)
                    keepGoing = false;
                }

            }

            // Step limit guard in case we ping-pong
            if (safety > 5) {
                keepGoing = false;
            }
        }

        // Only a successful final status returns the parsed document; a final error status returns
        // null.
        if (exchange.response != null && exchange.response.isSuccessful()) {
            // Success
            result = exchange.config;
        }

        return result;
    }

    /**
     * Stores the token data, if contained in the supplied character store.
     *
     * @param config The character store containing the response data, which may include token data.
     */
    private void storeToken(CharacteristicStore config) {
        String token = config.getCharacteristicValue("TOKEN", null, "token");
        String valid = config.getCharacteristicValue("TOKEN", null, "validity");

        // Token and validity are stored only together. The issued time is now in milliseconds, and
        // validity is kept as the document's string.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(valid)) {
            PreferenceStore store = PreferenceStore.getInstance(appContext);
            store.setToken(token);
            store.setTokenIssuedAndExpires(Long.toString(System.currentTimeMillis()), valid);
        }
    }

    /**
     * Holds state in-between stages of the authentication flow.
     */
    private static final class ExchangeState {
        /**
         * params and cookies drive the current step. nextParams and nextCookies are staged by a
         * step, then moved over by sendRequest, which resets the rest.
         */
        String url;
        Bundle params;
        HashMap<String, List<String>> cookies;
        HttpResponse response;
        CharacteristicStore config;
        boolean retry;
        Bundle nextParams;
        HashMap<String, List<String>> nextCookies;
    }
}
