/*
 * Fetches the accounts, and the subscribers of one account, through authenticated calls on the
 * shared SprintSmfClient, and turns the JSON replies into AccountInfo and Subscriber lists. A
 * single process-wide instance holds the client and a weak reference to the application context.
 * The overloads without a useOta argument pass false, and the smf_use_ota flag is sent only when
 * the client's API level is at least 6.
 */
package com.evdaro.ms.smf.account;

import android.content.Context;
import android.os.Bundle;

import com.evdaro.ms.smf.SprintSmfClient;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;
import com.evdaro.ms.smf.subscriber.Subscriber;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountManager {
  private static final String accountManagerTag = "SMF-" + AccountManager.class.getSimpleName();

  private static AccountManager instance;

  private WeakReference<Context>  contextRef;
  private final SprintSmfClient apiClient;

  /**
   * Synchronized so that concurrent first calls create only one instance. The application context
   * is kept, not the caller's context. If the weak reference has been cleared it is replaced, but
   * apiClient stays the one created on the first call.
   */
  public static synchronized AccountManager getInstance(Context context) {
    if (instance == null) {
      instance = new AccountManager(context.getApplicationContext());
    } else if (instance.contextRef.get() == null) {
      instance.contextRef = new WeakReference<>(context.getApplicationContext());
    }
    return instance;
  }

  private AccountManager(Context context) {
    this.apiClient = SprintSmfClient.getInstance(context.getApplicationContext());
    this.contextRef = new WeakReference<Context>(context.getApplicationContext());
  }

  public List<AccountInfo> getAccounts(AccessToken accessToken)
      throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
    return getAccounts(accessToken, false);
  }

  public List<AccountInfo> getAccounts(AccessToken accessToken, boolean useOta)
      throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
    // Stays null unless OTA is both requested and supported, so in the common case the request
    // carries no extras bundle.
    Bundle extras = null;
    int apiLevel = apiClient.getApiLevel();
    if (useOta && (apiLevel >= 6)) {
      extras = new Bundle();
      extras.putBoolean("smf_use_ota", true);
    }
    JSONObject resp = apiClient.sendAuthenticatedRequest(accessToken, 0,
        "/smf/2.0/accounts", extras);
    // A null reply, or a reply without an accounts array, gives an immutable empty list, so
    // callers must not add to the result.
    if (resp == null) {
      return Collections.emptyList();
    }
    JSONArray accountArray = resp.optJSONArray("accounts");
    if (accountArray == null) {
      return Collections.emptyList();
    }
    List<AccountInfo> accounts = new ArrayList<>();
    for (int i = 0; i < accountArray.length(); i++) {
      // optJSONObject returns null for an entry that is not an object, and fromJson then returns
      // null, so the list can hold null entries.
      accounts.add(AccountInfo.fromJson(accountArray.optJSONObject(i)));
    }
    return accounts;
  }

  public List<Subscriber> getSubscribers(AccessToken accessToken, String accountNumber)
      throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
    return getSubscribers(accessToken, accountNumber, false);
  }

  public List<Subscriber> getSubscribers(AccessToken accessToken, String accountNumber, boolean useOta)
      throws GenericErrorException, MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
    Bundle extras = new Bundle();
    int apiLevel = apiClient.getApiLevel();
    if (useOta && (apiLevel >= 6)) {
      extras.putBoolean("smf_use_ota", true);
    }
    JSONObject resp = apiClient.sendAuthenticatedRequest(accessToken, 0,
        "/smf/2.0/accounts/{ban}/subscribers".replace("{ban}", accountNumber), extras);
    if (resp == null || !resp.has("data")) {
      return Collections.emptyList();
    }
    JSONArray usersArr = (JSONArray) resp.remove("data");
    if (usersArr == null) {
      return Collections.emptyList();
    }
    List<Subscriber> subscribers = new ArrayList<>();
    for (int i = 0; i < usersArr.length(); i++) {
      subscribers.add(Subscriber.fromJson(usersArr.optJSONObject(i)));
    }
    return subscribers;
  }
}
