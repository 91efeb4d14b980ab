/*
 * Holds one account's details, parsed from a JSON object. The constructor and every setter are
 * private, so the static factory fromJson is the only way to build an instance, and its fields do
 * not change after parsing. fromJson removes each known key from the given object as it reads it,
 * then hands the remaining keys to loadJson inherited from JsonParams, so the caller's JSONObject
 * is changed by the call.
 */
package com.evdaro.ms.smf.account;

import com.evdaro.ms.smf.JsonParams;

import org.json.JSONObject;

/**
 * <p>
 * Class which encapsulates all of the information associated with an account
 * </p>
 */
public class AccountInfo extends JsonParams {

  private static final String accountTag = "SMF-" + AccountInfo.class.getSimpleName();

  private String      accountNumber;
  private String      brand;
  private String      status;
  private String      accountType;
  private String      accountSubtype;
  private int         activeSubscriberCount;
  private boolean     delinquent;
  private int         billCycleStartDay;
  private String      startDate;
  private String      preferredLanguage;
  private boolean     hasSpendingLimit;
  private String      adminMdn;
  private String      zipCode;
  private String      totalDue;

  private AccountInfo() {

  }

  /**
   * Returns null for a null input. A missing string key leaves its field null, because
   * JSONObject.remove returns null for an absent key.
   */
  public static AccountInfo fromJson(JSONObject json) {
    if (json == null) {
      return null;
    }

    AccountInfo rsp = new AccountInfo();
    rsp.setAccountNumber((String) json.remove("accountNumber"));
    rsp.setBrand((String) json.remove("brand"));
    rsp.setStatus((String) json.remove("status"));
    rsp.setAccountType((String) json.remove("accountType"));
    rsp.setAccountSubtype((String) json.remove("accountSubtype"));
    // The has checks guard the int and boolean fields. Removing an absent key yields null, and
    // unboxing that null for the primitive setter would throw, so a missing key keeps the default
    // of 0 or false.
    if (json.has("activeSubscriberCount")) {
      rsp.setActiveSubscriberCount((Integer) json.remove("activeSubscriberCount"));
    }
    // The JSON key here is isDelinquent, while the field and setter drop the "is" prefix.
    if (json.has("isDelinquent")) {
      rsp.setDelinquent((Boolean) json.remove("isDelinquent"));
    }
    if (json.has("billCycleStartDay")) {
      rsp.setBillCycleStartDay((Integer)json.remove("billCycleStartDay"));
    }
    rsp.setStartDate((String) json.remove("startDate"));
    rsp.setPreferredLanguage((String) json.remove("preferredLanguage"));
    if (json.has("hasSpendingLimit")) {
      rsp.setHasSpendingLimit((Boolean) json.remove("hasSpendingLimit"));
    }
    rsp.setAdminMdn((String) json.remove("adminMdn"));
    rsp.setZipCode((String) json.remove("zipCode"));
    rsp.setTotalDue((String) json.remove("totalDue"));

    // Runs after all known keys are removed, so loadJson receives only the keys this class does
    // not map itself; for input {"brand":"x","extra":1} it gets just {"extra":1}.
    rsp.loadJson(json);

    return rsp;
  }

  @Override
  public String toString() {
    // Lists the fields in declaration order, comma separated, and prints null for any string field
    // that was missing from the JSON.
    return "[ AI: " +
        accountNumber + ", " +
        brand + ", " +
        status + ", " +
        accountType + ", " +
        accountSubtype + ", " +
        activeSubscriberCount + ", " +
        delinquent + ", " +
        billCycleStartDay + ", " +
        startDate + ", " +
        preferredLanguage + ", " +
        hasSpendingLimit + ", " +
        adminMdn + ", " +
        zipCode + ", " +
        totalDue +
        " ]";
  }

  private void setAccountNumber(String accountNumber) {
    this.accountNumber = accountNumber;
  }

  private void setAccountSubtype(String accountSubtype) {
    this.accountSubtype = accountSubtype;
  }

  private void setAccountType(String accountType) {
    this.accountType = accountType;
  }

  private void setActiveSubscriberCount(int activeSubscriberCount) {
    this.activeSubscriberCount = activeSubscriberCount;
  }

  private void setAdminMdn(String adminMdn) {
    this.adminMdn = adminMdn;
  }

  private void setBillCycleStartDay(int billCycleStartDay) {
    this.billCycleStartDay = billCycleStartDay;
  }

  private void setBrand(String brand) {
    this.brand = brand;
  }

  private void setHasSpendingLimit(boolean hasSpendingLimit) {
    this.hasSpendingLimit = hasSpendingLimit;
  }

  private void setDelinquent(boolean delinquent) {
    this.delinquent = delinquent;
  }

  private void setPreferredLanguage(String preferredLanguage) {
    this.preferredLanguage = preferredLanguage;
  }

  private void setStartDate(String startDate) {
    this.startDate = startDate;
  }

  private void setStatus(String status) {
    this.status = status;
  }

  private void setZipCode(String zipCode) {
    this.zipCode = zipCode;
  }

  private void setTotalDue(String totalDue) {
    this.totalDue = totalDue;
  }

}
