package com.evdaro.ms.smf;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.evdaro.ms.smf.oauth.AccessToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VoWifiStatusClient extends SmfClientBase {
    /**
     * The singleton keeps only the application context.
     */
    private static final String logTag = "SMF-" + VoWifiStatusClient.class.getSimpleName();
    private static VoWifiStatusClient instance = null;

    /**
     * Returns (and creates, if necessary) a singleton instance of the VoWifi status client.
     * @param context An application or activity context.
     * @return An instance of the VoWifi status client object.
     */
    public static synchronized VoWifiStatusClient getInstance(final Context context) {
        if (VoWifiStatusClient.instance == null) {
            VoWifiStatusClient.instance = new VoWifiStatusClient(context.getApplicationContext());
        }

        return VoWifiStatusClient.instance;
    }

    private VoWifiStatusClient(final Context givenContext) {
        super(givenContext.getApplicationContext());
    }

    /**
     * Requests the VoWiFi service status.
     * @param token The OAuth token sent with the request, may be null.
     * @param forceRefresh Passed as the "force" flag of the request.
     * @return 0 if AddrStatus and TC_Status are both 1, 1 if they are not, 2 if Status is not 0
     * or the error code is 10, -1 for error code 6, -2 for error code 5, and -3 if there is no
     * response or it cannot be read.
     */
    public final int getVoWifiStatus(AccessToken token, boolean forceRefresh) {
        // The only request type this client sends is for the "VoWiFi" service; the same name is
        // the key read from the response below.
        final JSONObject response = buildServiceRequest(token, "VoWiFi", forceRefresh);

        if (response == null) {
            return -3;
        }

        // An error payload takes precedence over any status fields in the same response. Only the
        // first error's code is mapped, and any code other than 5, 6 or 10 gives -3.
        if (ErrorCatalog.ErrorResponses.ErrorResponse.hasErrors(response)) {
            final ErrorCatalog.ErrorResponses.ErrorResponse errResponse =
                    ErrorCatalog.ErrorResponses.ErrorResponse.parse(response);
            if (errResponse == null) {
                return -3;
            }

            final List<ErrorCatalog.ErrorResponses.ErrorResponse.ErrorDetail> errList = errResponse.getErrors();
            if (errList == null || errList.size() <= 0) {
                return -3;
            }

            final int errorCode = errList.get(0).code;
            if (errorCode == 5) {
                return -2;
            } else if (errorCode == 6) {
                return -1;
            } else if (errorCode == 10) {
                return 2;
            }

            return -3;
        }

        // No error payload: read the VoWiFi status fields
        int status;
        int addrStatus;
        int tcStatus;
        try {
            final JSONObject wifiResponse = response.getJSONObject("VoWiFi");
            status = wifiResponse.getInt("Status");
            addrStatus = wifiResponse.getInt("AddrStatus");
            tcStatus = wifiResponse.getInt("TC_Status");
        } catch (final JSONException e) {
            return -3;
        }

        // A non-zero Status gives 2 whatever the address and terms flags hold. For example, Status
        // 3 with AddrStatus 1 and TC_Status 1 still returns 2.
        if (status != 0) {
            return 2;
        } else if (addrStatus == 1 && tcStatus == 1) {
            return 0;
        }

        return 1;
    }

    public final JSONObject buildServiceRequest(AccessToken token, String serviceName, boolean forceRefresh) {
        final Bundle requestConfig = new Bundle();
        // These keys are merged into the outgoing bundle after the transaction id and token, so a
        // same-named key here would replace them.
        requestConfig.putString("service_name", serviceName);
        requestConfig.putBoolean("force", forceRefresh);
        return sendRequest(token, 1, requestConfig);
    }

    /**
     * @hide
     * Sends a request to the carrier service and returns the result.
     * @param token The OAuth bearer token to send, may be null.
     * @param transactionId The transaction id of the request.
     * @param requestConfig Extra request values, may be null.
     * @return A JSONObject containing the API call response.
     */
    public final JSONObject sendRequest(AccessToken token, final int transactionId, final Bundle requestConfig) {
        // Message type 2 is taken from the connector's worker handler pool; the call blocks until
        // the connector returns a reply or gives up.
        final Message outgoingMessage = client.obtainMessage(2);
        final Bundle outgoingData = new Bundle();
        outgoingData.putInt("smf_transaction_id", transactionId);
        if (token != null) {
            outgoingData.putString("smf_oauth_token", token.toJsonString());
        }
        // An empty config adds nothing, so the bundle carries only the transaction id and, when a
        // token is given, the token.
        if (requestConfig != null && !requestConfig.isEmpty()) {
            outgoingData.putAll(requestConfig);
        }
        outgoingMessage.setData(outgoingData);
        return client.sendRequest(outgoingMessage);
    }
}
