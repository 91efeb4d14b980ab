package com.evdaro.ms.smf.subscriber;

import com.evdaro.ms.smf.JsonParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PricePlan class represents the
 * data plan of a subscriber.
 * <br/><br/>
 * Part of the <code>Subscriber</code> returned by <code>getSubscriber()</code> in
 * the <code>{@link com.evdaro.ms.smf.subscriber.SubscriberManager SubscriberManager}</code>.
 *
 */
public class PricePlan extends JsonParams {

    private static final String TAG = "SMF-" + PricePlan.class.getSimpleName();

    private String code;
    private String name;

    private PricePlan() {
        super();
    }

    /** Creates an instance from a price plan json object, or returns null for a null object. */
    public static PricePlan fromJson(JSONObject pricePlanJson) {
        if (pricePlanJson == null) {
            return null;
        }

        // fromJson reads with remove(), so it changes the caller's object. code and name are taken
        // out so that loadJson below sees only the remaining keys. A missing key gives null, and a
        // value that is not a string fails the cast.
        PricePlan pricePlan = new PricePlan();

        //code
        String code = (String) pricePlanJson.remove("code");
        pricePlan.setCode(code);

        //name
        String name = (String) pricePlanJson.remove("name");
        pricePlan.setName(name);

        //everything else
        pricePlan.loadJson(pricePlanJson);

        return pricePlan;
    }

    /**
     * Only code and name are written here, not the keys handed to loadJson. A null field is left
     * out because org.json's put with a null value removes the key. put throws only for a null key
     * or a non-finite number, so with these constant keys the empty catch is not reached.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("code", code);
            json.put("name", name);
        } catch (JSONException ignore) {
        }

        return json;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[ PPI: ");
        sb.append(this.code).append(", ").append(this.name);
        sb.append(" ]");
        return sb.toString();
    }

    private void setCode(String code) {
        this.code = code;
    }

    private void setName(String name) {
        this.name = name;
    }
}
