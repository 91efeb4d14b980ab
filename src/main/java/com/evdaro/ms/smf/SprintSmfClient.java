package com.evdaro.ms.smf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.ErrorCatalog.ErrorResponses.ErrorResponse;
import com.evdaro.ms.smf.ErrorCatalog.ErrorResponses.ErrorResponse.ErrorDetail;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.internal.net.CarrierChecker;
import com.evdaro.ms.smf.internal.net.ErrorMapper;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SmfClient functionality for the Sprint carrier
 *
 * @exclude
 * @hide
 */
@SuppressWarnings({"UnusedDeclaration", "HardCodedStringLiteral"})
public class SprintSmfClient extends SmfClientBase {
    private static final String TAG = "SMF-" + SprintSmfClient.class.getSimpleName();

    private static SprintSmfClient instance;

    private final Context context;
    // rate-limit lockout state checked and updated around each request
    private final LockoutTimeStore lockoutStore;

    // The first caller's context decides the instance; later contexts are ignored. Only the
    // application context is kept, so the singleton never holds a caller's Activity alive.
    public static synchronized SprintSmfClient getInstance(Context context) {
        if (instance == null) {
            instance = new SprintSmfClient(context.getApplicationContext());
        }
        return instance;
    }

    private SprintSmfClient(Context context) {
        super(context.getApplicationContext());
        lockoutStore = LockoutTimeStore.getInstance(context.getApplicationContext());
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the remote service API level
     *
     * @return the remote service API level, or -1 if it can't be determined
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public int getApiLevel() {
        Context context = client.context;
        final String sprintPackageName = SignatureVerifier.getTrustedPackageName(
                context);
        // Without a trusted package name this returns 11 straight away, with no metadata read and
        // no request sent.
        if (TextUtils.isEmpty(sprintPackageName)) {
            // no trusted carrier package installed
            // noinspection MagicNumber
            return 11;
        }

        PackageManager pm = context.getPackageManager();
        try {
            // @formatter:off
            ApplicationInfo ai = pm.getApplicationInfo(
            // @formatter:on
                    sprintPackageName,
                    PackageManager.GET_META_DATA
            );
            Bundle metaData = ai.metaData;
            // Bundle.getInt returns the -1 default when the value is not an int. In that case the
            // result is -1 with no fallback to the request below. A missing key does fall through
            // to the request.
            if ( metaData != null && metaData.containsKey("com.evdaro.ms.smf.sdk_version")) {
                return metaData.getInt("com.evdaro.ms.smf.sdk_version", -1);
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            // see if it's a trusted package but we still could not get the version
            if (SignatureVerifier.isUidTrusted(
                    context,
                    Process.myUid())
                    ) {
                FirebaseCrash.report(nnfe);
            }
        }

        // Reached only when the metadata gave no answer. Any of the four exceptions leaves
        // versionJo null, so the method returns -1.
        JSONObject versionJo = null;
        try {
            // noinspection MagicNumber
            versionJo = sendTransactionRequest(
                    101,
                    null // no params
            );
        } catch (
                GenericErrorException
                        | RecoverableAuthException
                        | UnrecoverableAuthException
                        | MissingParameterException
                e
                ) {
            // do nothing; a missing response is handled below
        }
        if (versionJo == null) {
            // no response; API level unknown
            return -1;
        }

        if (ErrorResponse.hasErrors(versionJo)) {
            final ErrorResponse errorResponse = ErrorResponse.parse(versionJo);
            List<ErrorDetail> errs = null;
            if (errorResponse != null) {
                errs = errorResponse.getErrors();
            }
            // noinspection MagicNumber
            if (errs != null &&
                    errs.size() > 0 && errs.get(0).code == 10) {
                return 1;
            } else {
                // we couldn't even get a version; return the unknown value to be careful
                return -1;
            }
        }
        try {
            return versionJo.getInt("api_level");
        } catch (JSONException e) {
            // response lacks a valid api_level
            if (SignatureVerifier.isUidTrusted(
                    context,
                    Process.myUid())
                    ) {
                FirebaseCrash.report(e);
            }
        }
        return -1;
    }

    /**
     * Sends an authenticated request through the CarrierServiceConnector.
     *
     * @param token      the access token
     * @param method     the request method
     * @param apiMethod  the relative path of the API to run
     * @param parameters extra parameters for the endpoint
     * @return the response, or null if there was none
     * @throws GenericErrorException
     * @throws MissingParameterException
     * @throws RecoverableAuthException
     * @throws UnrecoverableAuthException
     */
    public JSONObject sendAuthenticatedRequest(
            AccessToken token,
            int method,
            String apiMethod,
            Bundle parameters
    ) throws
        GenericErrorException,
        MissingParameterException,
        RecoverableAuthException,
        UnrecoverableAuthException {

        JSONObject jsonObject;

        if (!CarrierChecker.isSprintNetwork(context, token)) {
            return null;
        }
        ErrorMapper.checkBlockedUntil(lockoutStore);
        String endpoint;
        // for API levels before 9, prefix "/quv" unless the endpoint already starts with "/quv" or "/qvu"
        if((getApiLevel() < 9) && !apiMethod.startsWith("/quv") && !apiMethod.startsWith("/qvu")) {
            endpoint = "/quv" + apiMethod;
        }else {
            endpoint = apiMethod;
        }
        final Message message = client.obtainMessage(3);
        final Bundle bundle = new Bundle();
        bundle.putString("smf_oauth_token", token.toJsonString());
        bundle.putInt("smf_request_method", method);
        bundle.putString("smf_api_endpoint", endpoint);
        // Caller parameters go in after the fixed keys, so a parameter named "smf_oauth_token",
        // "smf_request_method" or "smf_api_endpoint" replaces that value.
        if (parameters != null && !parameters.isEmpty()) {
            bundle.putAll(parameters);
        }

        message.setData(bundle);

        jsonObject = client.sendRequest(message);
        if (jsonObject == null) {
            return null;
        }
        // Runs before throwIfError, so rate-limit handling still happens when that call throws.
        ErrorMapper.handleRateLimit(jsonObject, lockoutStore);
        ErrorMapper.throwIfError(jsonObject);
        return jsonObject;
    }

    /**
     * Sends a transaction request through the CarrierServiceConnector.
     *
     * @param transactionId the transaction to run
     * @param parameters    extra parameters for the transaction
     * @return the response, or null if there was none
     * @throws GenericErrorException
     * @throws MissingParameterException
     * @throws RecoverableAuthException
     * @throws UnrecoverableAuthException
     */
    public JSONObject sendTransactionRequest(int transactionId, Bundle parameters)
            throws GenericErrorException,
            MissingParameterException,
            RecoverableAuthException,
            UnrecoverableAuthException {

        // The lockout check comes before any message is built, so a blocked call sends nothing.
        ErrorMapper.checkBlockedUntil(lockoutStore);
        JSONObject jsonObject;
        final Message message = client.obtainMessage(
                0
        );

        final Bundle bundle = new Bundle();
        bundle.putInt(
                "smf_transaction_id",
                transactionId
        );

        // Added after the transaction ID, so a parameter named "smf_transaction_id" overrides the
        // transactionId argument.
        if (parameters != null && !parameters.isEmpty()) {
            bundle.putAll(parameters);
        }

        message.setData(bundle);
        jsonObject = client.sendRequest(message);
        if (jsonObject == null) {
            return null;
        }
        ErrorMapper.handleRateLimit(jsonObject, lockoutStore);
        ErrorMapper.throwIfError(jsonObject);

        return jsonObject;
    }
}
