/*
 * Holds the result of adding a service option to a line. fromJson pulls the five known string
 * entries out of the response object and hands whatever is left to loadJson from JsonParams.
 * toJson and toString turn the fields back into JSON and a short log string. The constructor and
 * setters are private, so instances come only from fromJson, and their fields are set once during
 * parsing.
 */
package com.evdaro.ms.smf.subscriber;

import com.evdaro.ms.smf.JsonParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SocOrder class represents the response of the add service API.
 *
 * Gets returned by <code>addSoc()</code> in the <code>{@link com.evdaro.ms.smf.subscriber.SubscriberManager SubscriberManager}</code>.
 */
public class SocOrder extends JsonParams {

    private static final String TAG = "SMF-" + SocOrder.class.getSimpleName();

    private String expirationDate;
    private String recurringCharge;
    private String socCode;
    private String startDate;
    private String subscriberId;

    private SocOrder() {
        super();
    }

    /** Creates an instance from a SocOrderResponse json object. */
    public static SocOrder fromJson(JSONObject socOrderResponseJson) {
        // Each remove both reads the key and deletes it from the caller's object, so loadJson
        // below receives only the keys not mapped to a field; an absent key yields null and leaves
        // that field null.
        SocOrder socOrderResponse = new SocOrder();

        //expiration date
        String expirationDate = (String) socOrderResponseJson.remove("expirationDate");
        socOrderResponse.setExpirationDate(expirationDate);

        //recurring charge
        String recurringCharge = (String) socOrderResponseJson.remove("recurringCharge");
        socOrderResponse.setRecurringCharge(recurringCharge);

        //soc code
        String socCode = (String) socOrderResponseJson.remove("socCode");
        socOrderResponse.setSocCode(socCode);

        //start date
        String startDate = (String) socOrderResponseJson.remove("startDate");
        socOrderResponse.setStartDate(startDate);

        //subscriber id
        String subscriberId = (String) socOrderResponseJson.remove("subscriberId");
        socOrderResponse.setSubscriberId(subscriberId);

        //everything else
        socOrderResponse.loadJson(socOrderResponseJson);

        return socOrderResponse;
    }

    /**
     * Only the five named fields are written, not the leftover keys given to loadJson; with
     * org.json a null value passed to put removes the key, so null fields are left out of the
     * result.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("expirationDate", this.expirationDate);
            json.put("recurringCharge", this.recurringCharge);
            json.put("socCode", this.socCode);
            json.put("startDate", this.startDate);
            json.put("subscriberId", this.subscriberId);
        } catch (JSONException e) {
        }
        return json;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Expiration and start dates are not printed, and a null field shows as the text null.
        sb.append("[ SOR: ");
        sb.append(this.socCode).append(", ");
        sb.append(this.subscriberId).append(", ");
        sb.append(this.recurringCharge);
        sb.append(" ]");
        return sb.toString();
    }

    private void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    private void setRecurringCharge(String recurringCharge) {
        this.recurringCharge = recurringCharge;
    }

    private void setSocCode(String socCode) {
        this.socCode = socCode;
    }

    private void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    private void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

}
