/*
 * Describes one add-on offered to a subscriber, as built by SubscriberManager from each entry of
 * the options data array. fromJson removes the named entries from the given object into fields,
 * eight strings and an integer active value, and passes what is left to loadJson from JsonParams.
 * toString prints every field for logging. The constructor and setters are private, so the fields
 * can only be set during fromJson.
 */
package com.evdaro.ms.smf.subscriber;

import com.evdaro.ms.smf.JsonParams;

import org.json.JSONObject;

/**
 * The SubscriberOption class represents add-on features available for subscribers
 *
 * <br/><br/>
 * Gets returned by <code>getSubscriberOptions()</code> in the <code>{@link com.evdaro.ms.smf.subscriber.SubscriberManager SubscriberManager}</code>.
 * <br/>
 * <br/>
 */
public class SubscriberOption extends JsonParams {

    private static final String TAG = "SMF-" + SubscriberOption.class.getSimpleName();

    private String code;
    private String desc;
    private String recurringCharge;
    private String oneTimeCharge;
    private String contractMonths;
    private String startDate;
    private String expiryDate;
    private String category;
    /**
     * Stored as a primitive int, unlike the other fields, so toString prints a number here rather
     * than null.
     */
    private int active;

    private SubscriberOption() {
        super();
    }

    /** Creates an instance from a SocInfo json object. */
    public static SubscriberOption fromJson(JSONObject socInfoJson) {
        // Each string entry is cast from what remove returns, so an absent key leaves its field
        // null. The keys removed here are gone from the caller's object and therefore from what
        // loadJson receives.
        SubscriberOption subscriberOption = new SubscriberOption();

        //code
        String code = (String) socInfoJson.remove("code");
        subscriberOption.setCode(code);

        //desc
        String desc = (String) socInfoJson.remove("desc");
        subscriberOption.setDesc(desc);

        //recurring charge
        String recurringCharge = (String) socInfoJson.remove("recurringCharge");
        subscriberOption.setRecurringCharge(recurringCharge);

        //one time
        String oneTimeCharge = (String) socInfoJson.remove("oneTimeCharge");
        subscriberOption.setOneTimeCharge(oneTimeCharge);

        //contract months
        String contractMonths = (String) socInfoJson.remove("contractMonths");
        subscriberOption.setContractMonths(contractMonths);

        //category
        String category = (String) socInfoJson.remove("category");
        subscriberOption.setCategory(category);

        //active state
        Integer active = (Integer) socInfoJson.remove("active");
        // The removed value is cast to Integer and then unboxed by the int parameter of setActive.
        subscriberOption.setActive(active);

        //start date
        String startDate = (String) socInfoJson.remove("startDate");
        subscriberOption.setStartDate(startDate);

        //expiry date
        String expiryDate = (String) socInfoJson.remove("expiryDate");
        subscriberOption.setExpiryDate(expiryDate);

        //everything else
        subscriberOption.loadJson(socInfoJson);

        return subscriberOption;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Fields print in the order code, desc, recurring and one-time charge, contract months,
        // start and expiry date, category and active, separated by commas; null strings show as
        // null.
        sb.append("[ SI: ");
        sb.append(this.code).append(", ");
        sb.append(this.desc).append(", ");
        sb.append(this.recurringCharge).append(", ");
        sb.append(this.oneTimeCharge).append(", ");
        sb.append(this.contractMonths).append(", ");
        sb.append(this.startDate).append(", ");
        sb.append(this.expiryDate).append(", ");
        sb.append(this.category).append(", ");
        sb.append(this.active);
        sb.append(" ]");
        return sb.toString();
    }


    private void setCategory(String category) {
        this.category = category;
    }

    private void setCode(String code) {
        this.code = code;
    }

    private void setDesc(String desc) {
        this.desc = desc;
    }

    private void setContractMonths(String contractMonths) {
        this.contractMonths = contractMonths;
    }

    private void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    private void setOneTimeCharge(String oneTimeCharge) {
        this.oneTimeCharge = oneTimeCharge;
    }

    private void setRecurringCharge(String recurringCharge) {
        this.recurringCharge = recurringCharge;
    }

    private void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    private void setActive(int active) {
        this.active = active;
    }
}
