/*
 * Models one subscriber line as parsed from the subscribers response. fromJson removes each known
 * entry from the given object, builds the nested device, UICC and price plan parts through their
 * own fromJson methods, then passes the leftover keys to loadJson from JsonParams. toJson writes
 * the named fields and nested parts back into a new object, and toString gives a one-line summary.
 * The private constructor and setters mean the fields are fixed once fromJson returns.
 */
package com.evdaro.ms.smf.subscriber;

import com.evdaro.ms.smf.JsonParams;
import com.evdaro.ms.smf.deviceinfo.DeviceInfo;
import com.evdaro.ms.smf.deviceinfo.UiccInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Subscriber class represents a subscriber, their billing and device information.
 * <br/><br/>
 * Gets returned by <code>getSubscriber()</code> in
 * the <code>{@link com.evdaro.ms.smf.subscriber.SubscriberManager SubscriberManager}</code>.
 */
public class Subscriber extends JsonParams {

    private static final String TAG = "SMF-" + Subscriber.class.getSimpleName();

    private String subscriberId;
    private String mdn;
    private String nai;
    private String vbsId;
    private String accountStatus;
    private String status;
    private String brand;
    private DeviceInfo device;
    private UiccInfo uicc;
    /**
     * Stays false when the response has no accountInterrupted entry.
     */
    private boolean accountInterrupted;
    /**
     * Null when the response carries no pricePlan, since PricePlan.fromJson returns null for a
     * null object.
     */
    private PricePlan pricePlan;

    private Subscriber() {
        super();
    }

    /** Creates an instance from a Subscriber json object. */
    public static Subscriber fromJson(JSONObject subscriberJson) {
        // Removing the keys changes the caller's object, and all removals run before loadJson, so
        // loadJson receives only the keys not mapped to a field.
        Subscriber subscriber = new Subscriber();

        //account status
        String accountStatus = (String) subscriberJson.remove("accountStatus");
        subscriber.setAccountStatus(accountStatus);

        //brand
        String brand = (String) subscriberJson.remove("brand");
        subscriber.setBrand(brand);

        //status
        String status = (String) subscriberJson.remove("status");
        subscriber.setStatus(status);

        //subscriber id
        String subId = (String) subscriberJson.remove("subscriberId");
        subscriber.setSubscriberId(subId);

        //acct interrupt
        if (subscriberJson.has("accountInterrupted")) {
            // The has check keeps a missing entry from reaching the unboxing into the primitive
            // setter parameter, where a null Boolean would throw a NullPointerException; without
            // the entry the field stays false.
            Boolean acctInt = (Boolean) subscriberJson.remove("accountInterrupted");
            subscriber.setAccountInterrupted(acctInt);
        }

        //mdn
        String mdn = (String) subscriberJson.remove("mdn");
        subscriber.setMdn(mdn);

        //nai
        String nai = (String) subscriberJson.remove("nai");
        subscriber.setNai(nai);

        //device info
        subscriber.setDevice(DeviceInfo.fromJson((JSONObject) subscriberJson.remove("device")));

        //price plan
        JSONObject pricePlanJson = (JSONObject) subscriberJson.remove("pricePlan");
        // An absent pricePlan key gives null here, which PricePlan.fromJson turns into a null
        // field rather than an empty plan.
        subscriber.setPricePlan(PricePlan.fromJson(pricePlanJson));

        //uicc
        subscriber.setUicc(UiccInfo.fromJson((JSONObject) subscriberJson.remove("uicc")));

        //vbs id
        String vbsId = (String) subscriberJson.remove("vbsId");
        subscriber.setVbsId(vbsId);

        //everything else
        subscriber.loadJson(subscriberJson);

        return subscriber;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("subscriberId", subscriberId);
            json.put("brand", brand);
            json.put("accountStatus", accountStatus);
            // Always written because the field is a primitive, so a subscriber parsed without the
            // entry serializes it as false.
            json.put("accountInterrupted", accountInterrupted);
            json.put("status", status);
            json.put("mdn", mdn);
            json.put("nai", nai);
            json.put("vbsId", vbsId);

            // Nested parts are checked for null before their toJson is called, so a subscriber
            // without a device, UICC or price plan simply lacks those keys; leftover keys given to
            // loadJson are not written.
            if (device != null) {
                json.put("device", device.toJson());
            }

            if (uicc != null) {
                json.put("uicc", uicc.toJson());
            }

            if (pricePlan != null) {
                json.put("pricePlan", pricePlan.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[ SI: ");
        sb.append(this.subscriberId).append(", ");
        sb.append(this.brand).append(", ");
        sb.append(this.accountStatus).append(", ");
        sb.append(this.accountInterrupted).append(", ");
        sb.append(this.status).append(", ");
        sb.append(this.mdn).append(", ");
        sb.append(this.nai).append(", ");
        sb.append(this.vbsId).append(", ");
        // A missing nested part prints as an empty slot, so a subscriber with none of the three
        // ends in ", , ,  ]".
        sb.append(this.device == null ? "" : this.device.toString()).append(", ");
        sb.append(this.uicc == null ? "" : this.uicc.toString()).append(", ");
        sb.append(this.pricePlan == null ? "" : this.pricePlan.toString());
        sb.append(" ]");
        return sb.toString();
    }


    private void setAccountInterrupted(boolean accountInterrupted) {
        this.accountInterrupted = accountInterrupted;
    }

    private void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    private void setBrand(String brand) {
        this.brand = brand;
    }

    private void setDevice(DeviceInfo device) {
        this.device = device;
    }

    private void setMdn(String mdn) {
        this.mdn = mdn;
    }

    private void setNai(String nai) {
        this.nai = nai;
    }

    private void setPricePlan(PricePlan pricePlan) {
        this.pricePlan = pricePlan;
    }

    private void setStatus(String status) {
        this.status = status;
    }

    private void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    private void setUicc(UiccInfo uicc) {
        this.uicc = uicc;
    }

    private void setVbsId(String vbsId) {
        this.vbsId = vbsId;
    }
}
