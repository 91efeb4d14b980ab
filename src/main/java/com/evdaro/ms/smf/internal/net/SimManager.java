/*
 * Gives SIM card access through the system TelephonyManager held by one shared instance: USIM
 * EAP-AKA authentication, reading a file of a SIM application over a logical channel, and reading
 * an elementary file through SIM I/O. The entry points first check the TelephonyManager, card
 * presence and the permission-or-carrier test. The two file readers also require API 21 and that
 * any trusted package named by SignatureVerifier is this app, and their failed checks and bad
 * statuses return null. The channel path SELECTs the file, passes the reply to parseTlv to choose
 * a record or binary read, and closes the channel in finally. isSuccessStatus judges each hex
 * reply by its trailing status word.
 */
package com.evdaro.ms.smf.internal.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.firebase.crash.FirebaseCrash;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Wrapper for SIM card related functions.
 */
public class SimManager {

    private static final String logTag = "SMF-" + SimManager.class.getSimpleName();

    private static SimManager instance = null;

    private final Context context;
    private final TelephonyManager telephonyManager;

    /**
     * The instance is created on the first call with the application context and reused
     * afterwards, so the context passed to later calls is ignored.
     */
    public static SimManager getInstance(Context context) {
        if (instance == null) {
            instance = new SimManager(context.getApplicationContext());
        }
        return instance;
    }

    private SimManager(Context context) {
        this.context = context.getApplicationContext();
        telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * Performs EAP-AKA authentication with the USIM application.
     * @param randomNumber Random number sent to the SIM for use in calculation.
     * @return SIM Challenge Response.
     */
    final synchronized String simAuthenticate(String randomNumber) {

        // Returns null when there is no TelephonyManager, no card, the permission-or-carrier check
        // fails, or any call below throws; a throw is reported to FirebaseCrash only when this
        // process's uid passes isUidTrusted.
        if (telephonyManager == null) return null;

        if (!telephonyManager.hasIccCard()) return null;

        try {
            if (!SignatureVerifier.hasPermissionOrCarrier(context, "android.permission.READ_PRIVILEGED_PHONE_STATE", true)) return null;

            // From API 24 the public getIccAuthentication is used; older releases reach the hidden
            // PhoneConstants.APPTYPE_USIM value and getIccSimChallengeResponse through reflection,
            // and a missing member lands in the catch and yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return telephonyManager.getIccAuthentication(TelephonyManager.APPTYPE_USIM, TelephonyManager.AUTHTYPE_EAP_AKA, randomNumber);
            } else {
                Field apptype = Class.forName("com.android.internal.telephony.PhoneConstants").getField("APPTYPE_USIM");
                int APPTYPE_USIM = apptype.getInt(null);
                Method method_getIccSimChallengeResponse = telephonyManager.getClass().getMethod("getIccSimChallengeResponse", Integer.TYPE, String.class);
                return (String) method_getIccSimChallengeResponse.invoke(telephonyManager, APPTYPE_USIM, randomNumber);
            }
        } catch (Exception e) {
            if (SignatureVerifier.isUidTrusted(context, Process.myUid()))
                FirebaseCrash.report(e);
            return null;
        }
    }

    /**
     * Selects a file within the given SIM application over a logical channel and reads its content.
     * @param aid AID of the SIM application.
     * @param apdu Hex data of the SELECT command.
     * @return Hex content of the file without the status word if the operation is successful; null otherwise.
     */
    final synchronized String sendSecureApdu(String aid, String apdu) {
        // Passing -1 makes a record-structured file return its first record.
        return sendSecureApduOnChannel(aid, apdu, -1);
    }

    /**
     * Opens a logical channel to aid, SELECTs the file given in apdu, then reads it by record or
     * in binary chunks depending on the descriptor in the SELECT reply, returning the hex content
     * without the status word. A non-negative recordNumber picks the record, and 0 is sent as is.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final synchronized String sendSecureApduOnChannel(String aid, String apdu, int recordNumber) {

        if (TextUtils.isEmpty(aid) || TextUtils.isEmpty(apdu)) return null;

        if (telephonyManager == null) return null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;

        if (!SignatureVerifier.hasPermissionOrCarrier(context, "android.permission.MODIFY_PHONE_STATE", true)) return null;

        String pkgName = SignatureVerifier.getTrustedPackageName(context);
        boolean found = !TextUtils.isEmpty(pkgName);
        boolean prividged = TextUtils.equals(pkgName, context.getPackageName());
        // An empty trusted package name lets the call go on; only a non-empty name other than this
        // app's package stops it.
        if (found && !prividged) return null;

        if (!telephonyManager.hasIccCard()) {
            return null;
        }

        int channelId = -1;
        try {
            // A null response ends the call while channelId is still -1, so finally has nothing to
            // close.
            IccOpenLogicalChannelResponse iccOpenLogicalChannelResponse = telephonyManager.iccOpenLogicalChannel(aid);
            if (iccOpenLogicalChannelResponse == null) {
                return null;
            }

            channelId = iccOpenLogicalChannelResponse.getChannel();

            // The open response holds the reply to selecting the AID, which must end in 9000 or
            // 9001 before any file is touched.
            String selectResp = CryptoUtil.toHex(iccOpenLogicalChannelResponse.getSelectResponse());

            if (!isSuccessStatus(selectResp)) {
                return null;
            }

            // SELECT with P1 0x00 and P2 0x04; Lc is half the hex length, e.g. an 8-character apdu
            // gives 4 bytes.
            selectResp = telephonyManager.iccTransmitApduLogicalChannel(channelId, 0x00, 0xa4, 0x00, 0x04, apdu.length()/2, apdu);
            // A 4-character reply is a bare status word: if its first byte is 0x61 the data is
            // fetched with GET RESPONSE using the second byte as length, and if it is 0x6c a
            // SELECT is sent again with P2 0x00, the second byte as P3 and no data.
            if (!TextUtils.isEmpty(selectResp) && selectResp.length() == 4) {
                byte[] binSelectResp = CryptoUtil.hexToBytes(selectResp);
                if (binSelectResp != null && binSelectResp.length >= 2) {
                    if (binSelectResp[0] == 0x61) {
                        selectResp = telephonyManager.iccTransmitApduLogicalChannel(channelId, 0x00, 0xc0, 0x00, 0x00, binSelectResp[1]&0xff, null);
                    } else if (binSelectResp[0] == 0x6c) {
                        selectResp = telephonyManager.iccTransmitApduLogicalChannel(channelId, 0x00, 0xa4, 0x00, 0x00, binSelectResp[1]&0xff, null);
                    }
                }
            }

            if (!isSuccessStatus(selectResp)) {
                return null;
            }

            byte[] binSelectResp;

            // The reply must start with tag 0x62 or parseTlv returns null; the trailing status
            // word normally lies past that tag's length and is not parsed.
            TlvData tlvData = parseTlv(selectResp);
            if (tlvData == null) {
                return null;
            }

            boolean readByRecord = false;

            // If bit 1 of the first byte under tag 0x82 is set, the file is read by record; a
            // missing or empty 0x82 value means a binary read.
            binSelectResp = (byte[]) tlvData.values.get(0x82);
            if (binSelectResp != null && binSelectResp.length > 0) {
                if (((binSelectResp[0]&0xff) & (1<<1)) == (1<<1)) readByRecord = true;
            }

            if (readByRecord) {
                // READ RECORD, the first record unless one is given
                selectResp = telephonyManager.iccTransmitApduLogicalChannel(channelId, 0x00, 0xb2, recordNumber < 0 ? 1 : recordNumber, 0x04, 0x00, null);
            } else {
                // The size comes from tag 0x80; without it necessaryBytes stays 0 and a single
                // read with length 0 is sent.
                int necessaryBytes = 0;
                Object lenObj = tlvData.values.get(0x80);
                if (lenObj != null) necessaryBytes = (Integer) lenObj;

                // P3 holds one byte, so a larger file is read 255 bytes at a time with the offset
                // in P1 and P2; e.g. 300 bytes are read as 255 and 45.
                String head = "";
                int offset = 0;
                while (necessaryBytes - offset > 255) {
                    // P1 takes the high byte of the offset and P2 the low byte, so for a 300-byte
                    // file the second read goes at offset 255 with P1 0x00 and P2 0xff.
                    selectResp = telephonyManager.iccTransmitApduLogicalChannel(channelId, 0x00, 0xb0, offset >> 8, offset & 0xff, 255, null);
                    if (!isSuccessStatus(selectResp)) {
                        return null;
                    }
                    // Each chunk drops its 4-character status word before joining head, while the
                    // last reply keeps its own so the check below can test it.
                    head += selectResp.substring(0, selectResp.length()-4);
                    offset += 255;
                }
                selectResp = telephonyManager.iccTransmitApduLogicalChannel(channelId, 0x00, 0xb0, offset >> 8, offset & 0xff, necessaryBytes - offset, null);
                // A null last reply stays null so the status check rejects it instead of returning
                // head alone.
                if (selectResp != null) selectResp = head + selectResp;
            }

            if (!isSuccessStatus(selectResp)) {
                return null;
            }

            // Strips the final status word, e.g. "0102039000" returns "010203".
            return selectResp.substring(0, selectResp.length()-4);
        } catch (Exception e) {
            // The exception is reported and the method falls through to return null after finally
            // runs.
            FirebaseCrash.report(e);
        } finally {
            // Only a positive channel number is closed; channelId stays -1 when opening failed or
            // threw.
            if (channelId > 0) {
                telephonyManager.iccCloseLogicalChannel(channelId);
            }
        }

        return null;
    }

    /**
     * Reads the file fileId in application aid through iccExchangeSimIO instead of a logical
     * channel: it issues command 0xc0 for 15 bytes, takes the file size from that reply, then
     * reads the content in chunks of at most 255 bytes. The same TelephonyManager, API, permission
     * and trusted-package checks as sendSecureApduOnChannel apply, and any null reply or
     * non-success status returns null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final synchronized String readSimFile(int fileId, String aid) {

        if (telephonyManager == null) return null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;

        if (!SignatureVerifier.hasPermissionOrCarrier(context, "android.permission.MODIFY_PHONE_STATE", true)) return null;

        String pkgName = SignatureVerifier.getTrustedPackageName(context);
        boolean found = !TextUtils.isEmpty(pkgName);
        boolean prividged = TextUtils.equals(pkgName, context.getPackageName());
        if (found && !prividged) return null;

        if (!telephonyManager.hasIccCard()) {
            return null;
        }

        byte[] fileInfo = telephonyManager.iccExchangeSimIO(fileId, 0xc0, 0x00, 0x00, 15, aid);
        if (fileInfo == null || !isSuccessStatus(CryptoUtil.toHex(fileInfo))) {
            return null;
        }

        // Bytes 2 and 3 of the reply form the size, high byte first; e.g. 0x01 and 0x2C give 300.
        int fileSize = ((fileInfo[2]&0xff)<<8) + (fileInfo[3]&0xff);

        // P3 holds one byte, so a larger file is read 255 bytes at a time with the offset in P1
        // and P2; e.g. 300 bytes are read as 255 and 45.
        String head = "";
        int offset = 0;
        while (fileSize - offset > 255) {
            byte[] part = telephonyManager.iccExchangeSimIO(fileId, 0xb0, offset >> 8, offset & 0xff, 255, aid);
            if (part == null || !isSuccessStatus(CryptoUtil.toHex(part))) {
                return null;
            }
            // Each chunk's last two bytes, its status word, are cut off before hex-encoding.
            head += CryptoUtil.toHex(Arrays.copyOfRange(part, 0, part.length-2));
            offset += 255;
        }

        // The last read asks only for what remains, e.g. 45 bytes at offset 255 for a 300-byte
        // file.
        byte[] fileContent = telephonyManager.iccExchangeSimIO(fileId, 0xb0, offset >> 8, offset & 0xff, fileSize - offset, aid);
        if (fileContent == null || !isSuccessStatus(CryptoUtil.toHex(fileContent))) {
            return null;
        }

        fileContent = Arrays.copyOfRange(fileContent, 0, fileContent.length-2);

        return head + CryptoUtil.toHex(fileContent);
    }

    /**
     * Checks if the response to a SIM operation is a success.
     * @param response Hex response ending with the status word.
     * @return True if the response is successful; false otherwise.
     */
    private static boolean isSuccessStatus(String response) {
        // Only the last four hex characters are compared, e.g. "01029000" is true while "0102" or
        // an empty string is false.
        if (TextUtils.isEmpty(response)) return false;
        if (response.length() < 4) return false;
        String code = response.substring(response.length()-4);
        if (TextUtils.isEmpty(code)) return false;
        return "9000".equals(code) || "9001".equals(code);
    }

    /**
     * Parses a hex SELECT reply whose first byte is 0x62 and whose second byte is the length of
     * the tags that follow, walking tag, length and value within that length; 0x80 is kept as an
     * int, 0x82 as raw bytes, 0x83 as hex, and other tags are skipped. E.g. 62 04 80 02 01 2C 90
     * 00 stores 300 under 0x80 and stops before the status word. Any exception, such as an input
     * shorter than two bytes or a 0x80 value too large for an int, gives null.
     */
    private static TlvData parseTlv(String apduResponse) {

        if (TextUtils.isEmpty(apduResponse)) return null;

        try {
            byte[] tlvBytes = CryptoUtil.hexToBytes(apduResponse);
            if (tlvBytes == null || tlvBytes.length <= 0) {
                return null;
            }

            if (tlvBytes[0] != 0x62) return null;

            TlvData tlvData = new TlvData();

            int totalLength = tlvBytes[1] & 0xff;

            tlvBytes = Arrays.copyOfRange(tlvBytes, 2, tlvBytes.length);

            for (int i=0; i<totalLength && i < tlvBytes.length; ) {
                int idx = i;
                final int key = tlvBytes[i++] & 0xff;
                // A tag byte with no length byte inside the bounds ends parsing with what was
                // collected so far.
                if (i >= totalLength || i >= tlvBytes.length) return tlvData;

                final int valueLength = tlvBytes[i++] & 0xff;
                i += valueLength;
                if (i > totalLength || i > tlvBytes.length) {
                    // value overruns the data: continue right after the length byte
                    i = idx + 2;
                    continue;
                }

                byte[] valueBytes = new byte[valueLength];
                System.arraycopy(tlvBytes, idx + 2, valueBytes, 0, valueLength);

                switch (key) {
                    case 0x80:
                        tlvData.putValue(key, Integer.parseInt(CryptoUtil.toHex(valueBytes), 16));
                        break;

                    case 0x82:
                        tlvData.putValue(key, valueBytes);
                        break;

                    case 0x83:
                        tlvData.putValue(key, CryptoUtil.toHex(valueBytes));
                        break;
                }
            }

            return tlvData;
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    /**
     * Holds parsed values by tag; the value type depends on the tag as set in parseTlv, so readers
     * cast by tag.
     */
    private static final class TlvData {
        final SparseArray<Object> values = new SparseArray<>();

        final void putValue(int key, Object value) {
            values.put(key, value);
        }
    }

}
