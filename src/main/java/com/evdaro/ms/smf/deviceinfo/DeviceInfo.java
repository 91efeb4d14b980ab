/*
 * Holds device attributes parsed from a JSON object and writes them back out, with the paired SIM
 * data nested as a UiccInfo.
 */
package com.evdaro.ms.smf.deviceinfo;

import com.evdaro.ms.smf.JsonParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceInfo contains information known about the device.
 */
public class DeviceInfo extends JsonParams {
    private static final String TAG = "SMF-" + DeviceInfo.class.getSimpleName();

    private String defaultBrand;
    private String financialEligibilityDate;
    private String lockStatus;
    private String meid;
    private String modelName;
    private String msl;
    /**
     * Null when the source JSON had no pairedUicc object, since UiccInfo.fromJson returns null for
     * null input.
     */
    private UiccInfo pairedUicc;
    private String sku;

    private DeviceInfo() {
        super();
    }

    /**
     * Static constructor, creates a DeviceInfo object initialized with data from jobj.
     * @param jobj JSONObject containing the contents for the object
     * @return Created and initialized object
     */
    public static DeviceInfo fromJson(JSONObject jobj) {
        // A null source gives null, not an empty object.
        if (jobj == null) {
            return null;
        }

        DeviceInfo di = new DeviceInfo();
        // remove takes each known key out of the caller's JSONObject, so the caller's object is
        // changed. A missing key yields null for that field, and a value that is not a String
        // makes the cast throw ClassCastException.
        di.setDefaultBrand((String) jobj.remove("defaultBrand"));
        di.setFinancialEligibilityDate((String) jobj.remove("financialEligibilityDate"));
        di.setLockStatus((String) jobj.remove("lockStatus"));
        di.setMeid((String) jobj.remove("meid"));
        di.setModelName((String) jobj.remove("modelName"));
        di.setMsl((String) jobj.remove("msl"));
        di.setSku((String) jobj.remove("sku"));
        di.setPairedUicc(UiccInfo.fromJson((JSONObject) jobj.remove("pairedUicc")));

        // Only the keys not consumed above reach loadJson. For example, an input holding meid and
        // one extra key leaves just the extra key.
        di.loadJson(jobj);

        return di;
    }

    /**
     * Return a JSON object initialized with data from the current object.
     * @return JSONObject with the object content
     */
    public JSONObject toJson() {
        JSONObject jobj = null;

        try {
            jobj = new JSONObject();

            // JSONObject.put with a null value removes the key instead of storing it, so null
            // fields are absent from the output.
            jobj.put("defaultBrand", defaultBrand);
            jobj.put("financialEligibilityDate", financialEligibilityDate);
            jobj.put("lockStatus", lockStatus);
            jobj.put("meid", meid);
            jobj.put("modelName", modelName);
            jobj.put("msl", msl);

            // Only these eight fields are written; keys that loadJson read into JsonParams are not
            // added by this method.
            jobj.put("pairedUicc", pairedUicc == null ? null : pairedUicc.toJson());

            jobj.put("sku", sku);
        } catch (JSONException je) {
        }

        return jobj;
    }

    @Override public String toString() {
        StringBuilder buf = new StringBuilder("[ DI: ");

        // The order here differs from toJson, with sku before the SIM part. Null strings print as
        // null, and a missing SIM adds nothing.
        buf.append(defaultBrand).append(", ");
        buf.append(financialEligibilityDate).append(", ");
        buf.append(lockStatus).append(", ");
        buf.append(meid).append(", ");
        buf.append(modelName).append(", ");
        buf.append(msl).append(", ");
        buf.append(sku).append(", ");
        buf.append(pairedUicc == null ? "" : pairedUicc.toString());
        buf.append(" ]");

        return buf.toString();
    }

    private void setDefaultBrand(String s) {
        defaultBrand = s;
    }

    private void setLockStatus(String s) {
        lockStatus = s;
    }

    private void setFinancialEligibilityDate(String s) {
        financialEligibilityDate = s;
    }

    private void setMeid(String s) {
        meid = s;
    }

    private void setModelName(String s) {
        modelName = s;
    }

    private void setMsl(String s) {
        msl = s;
    }

    private void setPairedUicc(UiccInfo uicc) {
        pairedUicc = uicc;
    }

    private void setSku(String s) {
        sku = s;
    }
}
