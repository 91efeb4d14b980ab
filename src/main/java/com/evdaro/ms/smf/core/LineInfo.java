package com.evdaro.ms.smf.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The telecom identifiers of the line, as IdentifierProvider finds them. An identifier that was
 * not requested or not found is null.
 */
public class LineInfo {
    String mdn;
    String msid;
    String cdmaNai;
    String authenticationToken;
    String euimid;
    String iccid;
    String imei;
    String imsi;
    String meid;
    String msisdn;
    String impu;
    String impi;

    public String getMdn() {
        return mdn;
    }

    public String getMsid() {
        return msid;
    }

    public String getCdmaNai() {
        return cdmaNai;
    }

    public String getEuimid() {
        return euimid;
    }

    public String getIccid() {
        return iccid;
    }

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }

    public String getMeid() {
        return meid;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getImpu() {
        return impu;
    }

    public String getImpi() {
        return impi;
    }

    /** The identifiers found, under the names that the service answers them with. */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().putOpt("mdn", mdn).putOpt("msid", msid).putOpt("cdma_nai", cdmaNai)
                .putOpt("authenticationToken", authenticationToken).putOpt("euimid", euimid)
                .putOpt("iccid", iccid).putOpt("imei", imei).putOpt("imsi", imsi).putOpt("meid", meid)
                .putOpt("msisdn", msisdn).putOpt("impu", impu).putOpt("impi", impi);
    }
}
