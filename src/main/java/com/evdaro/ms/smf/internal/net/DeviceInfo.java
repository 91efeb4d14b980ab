package com.evdaro.ms.smf.internal.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

/**
 * The device's identifiers, read from TelephonyManager and, for GID2, IMPI and IMPU, the SIM's
 * files through SimManager. A value that can't be read is null.
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class DeviceInfo {
    private static DeviceInfo instance;
    private final Context context;
    private final TelephonyManager tm;

    private DeviceInfo(Context context) {
        this.context = context;
        this.tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DeviceInfo(context.getApplicationContext());
        }
        return instance;
    }

    private interface Read {
        String get() throws Exception;
    }

    private static String read(Read read) {
        try {
            String value = read.get();
            return TextUtils.isEmpty(value) ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    public String getMeid() {
        return read(() -> tm.getMeid());
    }

    public String getImei() {
        return read(() -> tm.getImei());
    }

    /** The IMEI, or the MEID where there is none. */
    public String getDeviceId() {
        String imei = getImei();
        return imei != null ? imei : getMeid();
    }

    public String getMdn() {
        return read(() -> tm.getLine1Number());
    }

    public String getMsisdn() {
        return getMdn();
    }

    /** The mobile station id: the last ten digits of the IMSI. */
    public String getMsid() {
        String imsi = getImsi();
        return imsi == null || imsi.length() < 10 ? imsi : imsi.substring(imsi.length() - 10);
    }

    public String getNai() {
        return read(() -> tm.getNai());
    }

    public String getEuimid() {
        return getIccid();
    }

    public String getIccid() {
        return read(() -> tm.getSimSerialNumber());
    }

    public String getImsi() {
        return read(() -> tm.getSubscriberId());
    }

    /** The SIM's carrier id, or null while it is unknown. */
    public String getCarrierId() {
        int id = tm.getSimCarrierId();
        return id == TelephonyManager.UNKNOWN_CARRIER_ID ? null : String.valueOf(id);
    }

    public String getGid1() {
        return read(() -> tm.getGroupIdLevel1());
    }

    public String getGid2() {
        return read(() -> SimManager.getInstance(context).readSimFile(0x6F3F, null));
    }

    /** The USIM's EAP-AKA answer to the given challenge, or null. */
    public String getIccAuthentication(String challenge) {
        return SimManager.getInstance(context).simAuthenticate(challenge);
    }

    /** The IMS private identity from the ISIM, or the one derived from the IMSI (3GPP TS 23.003). */
    public String getImpi() {
        String fromSim = simText(0x6F02);
        if (fromSim != null) return fromSim;
        String imsi = getImsi();
        String home = imsHomeDomain();
        return imsi == null || home == null ? null : imsi + "@" + home;
    }

    public String getImpu() {
        String fromSim = simText(0x6F04);
        if (fromSim != null) return fromSim;
        String impi = getImpi();
        return impi == null ? null : "sip:" + impi;
    }

    private String imsHomeDomain() {
        String op = read(() -> tm.getSimOperator());
        if (op == null || op.length() < 5) return null;
        String mnc = op.substring(3);
        return "ims.mnc" + (mnc.length() == 2 ? "0" + mnc : mnc) + ".mcc" + op.substring(0, 3) + ".3gppnetwork.org";
    }

    /** An ISIM file holds a TLV (tag 0x80) with the text. */
    private String simText(int fileId) {
        String hex = read(() -> SimManager.getInstance(context).readSimFile(fileId, null));
        if (hex == null || hex.length() < 4) return null;
        byte[] bytes = CryptoUtil.hexToBytes(hex);
        int len = bytes[1] & 0xff;
        if (len == 0 || len + 2 > bytes.length) return null;
        return new String(bytes, 2, len, StandardCharsets.UTF_8);
    }
}
