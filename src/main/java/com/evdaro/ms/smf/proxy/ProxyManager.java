package com.evdaro.ms.smf.proxy;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evdaro.ms.smf.CarrierServiceConnector;
import com.evdaro.ms.smf.SprintSmfClient;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.internal.net.DeviceInfo;
import com.evdaro.ms.smf.internal.net.NetworkConnector;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the global HTTP proxy configuration
 */
public class ProxyManager {

    private static final String TAG = "SMF-" + ProxyManager.class.getSimpleName();
    private static ProxyManager instance;
    private final CarrierServiceConnector connector;
    private final NetworkConnector connectionHelper;
    private final SprintSmfClient serviceClient;

    /**
     * Gets an instance of this class
     * @param context Context to be used
     * @return The instance of this class
     */
    public synchronized static ProxyManager getInstance(Context context) {
        // The singleton is created once, under the class lock. Only the application context is
        // passed on, so an Activity context given by a caller is never kept alive here.
        if (instance == null) {
            instance = new ProxyManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * All three collaborators are shared singletons built from the application context.
     */
    private ProxyManager(Context context) {
        connector = CarrierServiceConnector.getInstance(context.getApplicationContext());
        connectionHelper = NetworkConnector.getInstance(context.getApplicationContext());
        serviceClient = SprintSmfClient.getInstance(context.getApplicationContext());
    }
    
    /**
     * Gets the global HTTP proxy that has been set, if any
     * @param tokenObject The service authorization token
     * @return The proxy information
     * @throws GenericErrorException
     * @throws MissingParameterException
     * @throws RecoverableAuthException
     * @throws UnrecoverableAuthException
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProxyInfo getProxy(AccessToken tokenObject) 
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, 
                UnrecoverableAuthException {
        
        // The token is optional. When it is null, the request goes out without "smf_oauth_token".
        // The "globalProxy" key is always present, and here its value is null.
        Bundle transactionData = new Bundle();
        if (tokenObject != null) {
            transactionData.putString("smf_oauth_token", tokenObject.toJsonString());
        }
        transactionData.putParcelable("globalProxy", null);
        transactionData.putString("callingPackageName", connector.context.getPackageName());

        // When the service API level is below 4, no request is sent. The caller gets null, which
        // looks the same as "no proxy set".
        if (serviceClient.getApiLevel() >= 4) {
            JSONObject resultData = serviceClient.sendTransactionRequest(104, 
                    transactionData);

            // A null service result cannot be told apart from an unset proxy.
            if (resultData == null) {
                return null;
            } else {

                try {                
                    // "globalProxy" holds a JSON string rather than a nested object, so it is
                    // parsed a second time. If the key is missing, JSONException is thrown and the
                    // method returns null.
                    JSONObject proxyData = new JSONObject(resultData.getString("globalProxy"));

                    // A proxy entry without a host counts as no proxy.
                    if (!proxyData.has("proxyHost") || proxyData.isNull("proxyHost")) {
                        return null;
                    }

                    String proxyHost = proxyData.getString("proxyHost");
                    // If "proxyPort" is missing or not a number, JSONException is thrown and the
                    // method also returns null.
                    int proxyPort = proxyData.getInt("proxyPort");
                    String exclusionList = proxyData.optString("proxyExclList");

                    // Exclusion list is a comma separated list of hosts or domains that should
                    // bypass the HTTP proxy.
                    List<String> exclList = null;
                    if (!TextUtils.isEmpty(exclusionList)) {                
                        // The split also trims the whitespace around each comma. For example,
                        // "a.com , b.com" gives ["a.com", "b.com"].
                        exclList = Arrays.asList(exclusionList.split("\\s*,\\s*"));
                    }

                    ProxyInfo proxy = null;
                    // If there is no exclusion list, the two-argument builder is used.
                    if (exclList != null && exclList.size() > 0) {
                        proxy = ProxyInfo.buildDirectProxy(proxyHost, proxyPort, exclList);
                    } else {
                        proxy = ProxyInfo.buildDirectProxy(proxyHost, proxyPort);
                    }

                    return proxy;

                } catch (JSONException ex) {
                    // Malformed proxy data is treated as no proxy
                }
                return null;
            }
        } else {
            return null;
        }
        
    }

    /**
     * Determines if the network is available to send / receive data
     * @return True if there is connectivity, false otherwise
     */
    public boolean isNetworkAvailable() {
        // Returns false only when there is no connected active network, or when the extra mobile
        // check below fails. Every other connected network counts as available.
        ConnectivityManager cm = (ConnectivityManager)
                connector.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return false;
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            // The extra check applies only to CDMA and EVDO subtypes, and only when the device ID
            // starts with "000000".
            switch (activeNetwork.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    String deviceId = DeviceInfo.getInstance(connector.context).getDeviceId();
                    if (!TextUtils.isEmpty(deviceId) && deviceId.startsWith("000000")) {
                        // Check whether the data module can be reached
                        boolean isKeepAlive = connectionHelper.isKeepAliveReachable();
                        if (!isKeepAlive) {
                            // We can't get to the data module, something is wrong
                            return false;
                        }
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * Clears any previously set global HTTP proxy
     * @param tokenObject The service authorization token
     * @return True if the call succeeded, false otherwise
     * @throws GenericErrorException
     * @throws MissingParameterException
     * @throws RecoverableAuthException
     * @throws UnrecoverableAuthException
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean clearProxy(AccessToken tokenObject)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException, 
                UnrecoverableAuthException {
        // This builds the same bundle as getProxy, with a null "globalProxy". Only the transaction
        // code differs.
        Bundle transactionData = new Bundle();
        if (tokenObject != null) {
            transactionData.putString("smf_oauth_token", tokenObject.toJsonString());
        }
        transactionData.putParcelable("globalProxy", null);
        transactionData.putString("callingPackageName", connector.context.getPackageName());

        if (serviceClient.getApiLevel() >= 4) {
            JSONObject resultData = serviceClient.sendTransactionRequest(103, 
                    transactionData);

            // True only means the service returned a non-null result.
            return (resultData != null);
        } else {
            return false;
        }
        
    }

    /**
     * Sets the global HTTP proxy
     * @param tokenObject The service authorization token
     * @param proxy The proxy information
     * @return True if the call succeeded, false otherwise
     * @throws GenericErrorException
     * @throws MissingParameterException
     * @throws RecoverableAuthException
     * @throws UnrecoverableAuthException
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean setProxy(AccessToken tokenObject, ProxyInfo proxy)
            throws GenericErrorException, MissingParameterException, RecoverableAuthException,
            UnrecoverableAuthException {
        Bundle transactionData = new Bundle();
        if (tokenObject != null) {
            transactionData.putString("smf_oauth_token", tokenObject.toJsonString());
        }
        // The proxy may be null. In that case the request carries the same data as clearProxy, but
        // with code 102.
        transactionData.putParcelable("globalProxy", proxy);
        transactionData.putString("callingPackageName", connector.context.getPackageName());

        // When the API level is below 4, nothing is sent and false is returned.
        if (serviceClient.getApiLevel() >= 4) {
            JSONObject resultData = serviceClient.sendTransactionRequest(102,
                    transactionData);

            return (resultData != null);
        } else {
            return false;
        }
    }
}
