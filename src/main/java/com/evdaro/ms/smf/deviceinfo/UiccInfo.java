package com.evdaro.ms.smf.deviceinfo;

import com.evdaro.ms.smf.JsonParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hold data related to a SIM card.
 */
public class UiccInfo extends JsonParams {
    private static final String TAG = "SMF-" + UiccInfo.class.getSimpleName();

    private String iccid;
    private String imsi;

    private UiccInfo() {
        super();
    }

    /**
     * Static constructor, creates a UiccInfo object initialized with data from jobj.
     * @param jobj JSONObject containing the contents for the object
     * @return Created and initialized object
     */
    public static UiccInfo fromJson(JSONObject jobj) {
        // Null in gives null out, so DeviceInfo can pass an absent pairedUicc straight through.
        if (jobj == null) {
            return null;
        }

        UiccInfo ui = new UiccInfo();

        // Removing the keys changes the caller's object and leaves only the other keys for
        // loadJson. A value that is not a string makes the cast throw ClassCastException.
        ui.setIccid((String) jobj.remove("iccid"));
        ui.setImsi((String) jobj.remove("imsi"));

        ui.loadJson(jobj);

        return ui;
    }

    /**
     * Return a JSON object initialized with data from the current object
     * @return JSONObject with the object content
     */
    public JSONObject toJson() {
        JSONObject jobj = null;

        try {
            jobj = new JSONObject();

            // A null field is left out of the output, because put with a null value removes the
            // key.
            jobj.put("iccid", iccid);
            jobj.put("imsi", imsi);

        } catch (JSONException je) {
        }

        return jobj;
    }

    @Override public String toString() {
        StringBuilder buf = new StringBuilder("[ UI: ");

        buf.append(iccid).append(", ");
        buf.append(imsi);
        buf.append(" ]");

        return buf.toString();
    }

    private void setIccid(String s) {
        iccid = s;
    }

    private void setImsi(String s) {
        imsi = s;
    }
}
