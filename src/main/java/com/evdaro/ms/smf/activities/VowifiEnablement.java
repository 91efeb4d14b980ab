/*
 * Runs the Wi-Fi calling address setup as an activity that returns one of the RESULT_ codes to its
 * caller. onCreate admits the caller when it passed a parsable OAuth token or its package passes a
 * signature check, shows either the quick start page or a loading page, and starts AddressUrlTask
 * to fetch the address page URL in the background. The task stores addressUrl and resultCode;
 * whichever finishes last, the task or the quick start, shows AddressEntryFragment or finishes
 * with the stored code. From the address page the web content starts StatusTask, which finishes
 * with RESULT_SUCCESS and the fetched status, or cancels.
 */
package com.evdaro.ms.smf.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.ErrorCatalog.ErrorResponses.ErrorResponse;
import com.evdaro.ms.smf.PreferenceStore;
import com.evdaro.ms.smf.SprintSmfResources.AnimResources;
import com.evdaro.ms.smf.SprintSmfResources.IdResources;
import com.evdaro.ms.smf.SprintSmfResources.LayoutResources;
import com.evdaro.ms.smf.SprintSmfResources.StringResources;
import com.evdaro.ms.smf.VoWifiStatusClient;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.oauth.AuthorizationHeaderBuilder;
import com.evdaro.ms.smf.internal.deg.CharacteristicStore;
import com.evdaro.ms.smf.internal.http.HttpRequest;
import com.evdaro.ms.smf.internal.http.HttpResponse;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Carrier settings activity.
 * Shows a quick start fragment and provides the user with access to the Carrier address page for WiFi Calling.
 *
 * {@link #RESULT_SUCCESS}
 * {@link #RESULT_INVALID_USER}
 * {@link #RESULT_SERVICE_ERROR}
 * {@link #RESULT_CANCELED}
 * {@link #RESULT_INVALID_CALLER}
 */
public class VowifiEnablement extends Activity implements QuickStartFragment.QuickStartCallbacks {

    /** "User was provisioned successfully." */
    public static final int RESULT_SUCCESS = 100;

    /** "User was canceled." */
    public static final int RESULT_CANCELED = 101;

    /** "Failed to contact a service." */
    public static final int RESULT_SERVICE_ERROR = 102;

    /** "User or user credential invalid." */
    public static final int RESULT_INVALID_USER = 103;

    /** "Caller with no access to network." */
    public static final int RESULT_INVALID_CALLER = 104;

    /** Log tag. */
    private static final String LOG_TAG =
            "SMF-" + VowifiEnablement.class.getSimpleName();

    /** Stage marker indicating loading progress fragment. */
    private static final int STG_LOADING = 1;

    /**
     * Each fragment is created on first display and then reused; the show methods swap them in and
     * out of the main content container.
     */
    private QuickStartFragment consentFragment;
    private LoadingFragment loadingFragment;
    private AddressEntryFragment addressFragment;
    private FragmentManager fragmentManager;

    private VoWifiStatusClient smfClient;
    /**
     * Parsed from the smf_oauth_token extra; null when none was passed or parsing failed, and then
     * handed on as null to validateToken and the status client.
     */
    private AccessToken oauthToken;
    /**
     * VoWiFi status from the address fetch, -3 until one is read; StatusTask compares it with the
     * status it fetches later.
     */
    private int voWifiStatus = -3;

    /** Marker for the quick start fragment. */
    private static final int STG_CONSENT = 0;

    /** Marker for the address loading fragment. */
    private static final int STG_ADDRESS = 2;

    /**
     * Which page is up, one of the STG_ markers; starts at 0, the STG_CONSENT value, is set on the
     * UI thread by the show methods, and is read by onBackPressed and AddressUrlTask.
     */
    private int stage;
    /**
     * Set by AddressUrlTask on the UI thread; null or empty means not fetched yet or failed.
     * Package-private because AddressEntryFragment loads it.
     */
    String addressUrl;

    /** Canned response code from background task to main thread. */
    private volatile int resultCode = -600;

    /*
     * Activity lifecycle events
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.activity_sprint_smf_content);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("smf_oauth_token")) {
            final String accessTokenString =
                    bundle.getString("smf_oauth_token", null);
            bundle.remove("smf_oauth_token");

            // Cache an AccessToken object but if this fails just fall back to a self-authed session
            oauthToken = AccessToken.fromJsonString(this, accessTokenString);
        }

        // Unless our caller checks out, bail!
        if (oauthToken == null && !isCallingPackageTrusted(getCallingPackage())) {
            // Neither a parsable token nor a verified calling package: finish at once with
            // RESULT_INVALID_USER and no slide-out, before any fragment or task is started.
            finishWithCode(RESULT_INVALID_USER, false);
            return;
        }

        fragmentManager = getFragmentManager();
        smfClient = VoWifiStatusClient.getInstance(this);

        PreferenceStore store = PreferenceStore.getInstance(this);
        boolean provisioned = false;

        final String storedResponse = store.getServiceResponse("VoWiFi");
        // A stored VoWiFi service response, when present and parsable, tells whether the user
        // already looks provisioned.
        if (!TextUtils.isEmpty(storedResponse)) {
            final CharacteristicStore characteristics = new CharacteristicStore(this);
            if (characteristics.parse(storedResponse)) {
                final JSONObject vowifiService =
                        characteristics.getCharacteristicJson("APPLICATION", "VoWiFi");
                if (vowifiService != null) {
                    final int status = vowifiService.optInt("Status", -1);
                    final int addrStatus = vowifiService.optInt("AddrStatus", -1);
                    final int tcStatus = vowifiService.optInt("TC_Status", -1);

                    // All three must match: Status 0, AddrStatus 1 and TC_Status 1, with a missing
                    // field read as -1. Example: Status 0, AddrStatus 1, TC_Status 0 is not
                    // provisioned, so the quick start shows unless it was displayed before.
                    provisioned = status == 0 && addrStatus == 1 && tcStatus == 1;
                }
            }
        }

        final boolean cplusShown =
                store.getBoolean("deg", "cplus_has_displayed");
        // The loading page waits for AddressUrlTask, which then shows the address page or
        // finishes.
        if (cplusShown || provisioned) {
            showLoadingFragment();
        } else {
            showConsentFragment();
        }

        // Slide in on entry; finishWithStatus plays the matching slide-out when asked for a smooth
        // transition.
        overridePendingTransition(AnimResources.sprint_smf_slide_in,
                AnimResources.sprint_smf_stay);

        // Starts in both cases. If the consent page is up when it completes, only addressUrl and
        // resultCode are stored, and onQuickStartDone or onQuickStartSkipped pick them up later.
        new AddressUrlTask().execute(); // fetch address url in background
    }

    /**
     * Back is consumed in order: page history on the address page, then the quick start's previous
     * page, and only then does the activity finish with RESULT_CANCELED. On the loading page back
     * always cancels.
     */
    @Override
    public void onBackPressed() {
        boolean consumed = false;
        if (stage == STG_ADDRESS && addressFragment != null) {
            // let the web page navigate back first
            if (addressFragment.webView.canGoBack()) {
                addressFragment.webView.goBack();
                consumed = true;
            }
        }

        if (!consumed) {
            if (stage == STG_CONSENT && consentFragment != null) {
                consumed = consentFragment.onPreviousPage();
            }
            if (!consumed) {
                finishWithCode(RESULT_CANCELED, true);
            }
        }
    }

    /*
     * QuickStartCallbacks implementation for QuickStartFragment
     */

    @Override
    public void onQuickStartSkipped() {
        // Marking the quick start as displayed sends later launches straight to the loading page;
        // showAddressFragment may still have to wait for the URL task.
        PreferenceStore store = PreferenceStore.getInstance(this);
        store.setCplusHasDisplayed(true);
        showAddressFragment();
    }

    @Override
    public void onQuickStartDone() {
        // Same as skipping: finishing the quick start also records it as displayed.
        PreferenceStore store = PreferenceStore.getInstance(this);
        store.setCplusHasDisplayed(true);
        showAddressFragment();
    }

    /*
     * Utility methods
     */

    final void finishWithCode(final int resultCode, final boolean smoothTransition) {
        // Integer.MIN_VALUE is the no-status marker, so no result Intent is attached.
        finishWithStatus(resultCode, Integer.MIN_VALUE, smoothTransition);
    }

    /**
     * Work is posted through runOnUiThread, so background callbacks can call this; on the UI
     * thread it runs at once. The replace is committed only while the activity is not finishing
     * and, from API 17 where isDestroyed exists, not destroyed.
     */
    @SuppressLint("NewApi")
    private void showLoadingFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stage = STG_LOADING;
                if (loadingFragment == null) {
                    loadingFragment = new LoadingFragment();
                }

                try {
                    if (!isFinishing()
                            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                                    || !isDestroyed())) {
                        fragmentManager.beginTransaction()
                                .replace(IdResources.sprint_smf_main_content, loadingFragment)
                                .commit();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Same guarded replace as showLoadingFragment, for the quick start page.
     */
    @SuppressLint("NewApi")
    private void showConsentFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stage = STG_CONSENT;
                if (consentFragment == null) {
                    consentFragment = new QuickStartFragment();
                }

                try {
                    if (!isFinishing()
                            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                            || !isDestroyed())) {
                        fragmentManager.beginTransaction()
                                .replace(IdResources.sprint_smf_main_content, consentFragment)
                                .commit();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Three outcomes. No URL and resultCode still -600 means the task is still running, so show
     * the loading page and let AddressUrlTask.onPostExecute call back here. No URL and any other
     * code means the fetch failed: toast and finish with that code. Otherwise swap in the address
     * page. Example: the user taps done before the fetch returns, loading shows, and the task then
     * finds STG_LOADING and calls this again.
     */
    @SuppressLint("NewApi")
    private void showAddressFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (TextUtils.isEmpty(addressUrl)) {
                   if (resultCode != -600) {
                       Toast.makeText(VowifiEnablement.this,
                               StringResources.sprint_smf_activity_error_loading,
                               Toast.LENGTH_SHORT).show();
                       finishWithCode(resultCode, true);
                   } else {
                       showLoadingFragment();
                   }
               } else {
                   stage = STG_ADDRESS;
                   if (addressFragment == null) {
                       addressFragment = new AddressEntryFragment();
                   }

                   try {
                       if (!isFinishing()
                           && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                                   || !isDestroyed())) {
                           fragmentManager.beginTransaction()
                                  .replace(IdResources.sprint_smf_main_content, addressFragment)
                                  .commit();
                       }
                   } catch (Exception e) {
                   }
               }
            }
        });
    }

    /**
     * A status above Integer.MIN_VALUE reaches the caller in the smf_vowifi_status extra; the
     * marker value sends only the result code.
     */
    private void finishWithStatus(
            final int resultCode, final int status, final boolean smoothTransition) {
        if (status > Integer.MIN_VALUE) {
            Intent resultData = new Intent();
            resultData.putExtra("smf_vowifi_status", status);
            setResult(resultCode, resultData);
        } else {
            setResult(resultCode);
        }

        // The slide-out is skipped only for the early rejection in onCreate.
        if (smoothTransition) {
            overridePendingTransition(AnimResources.sprint_smf_stay,
                    AnimResources.sprint_smf_slide_out);
        }
        finish();
    }

    /**
     * True only for an installed package whose uid SignatureVerifier.isUidSignedLikeTrusted
     * accepts; a null or empty name, which getCallingPackage gives when the activity was not
     * started for a result, or an unknown package gives false.
     */
    private boolean isCallingPackageTrusted(final String callerPackage) {
        boolean callerTrusted = false;
        if (!TextUtils.isEmpty(callerPackage)) {
            final PackageManager pm = getPackageManager();
            PackageInfo pkgInfo = null;
            try {
                pkgInfo = pm.getPackageInfo(callerPackage, 0);
            } catch (PackageManager.NameNotFoundException nnfe) {
            }
            if (pkgInfo != null && pkgInfo.applicationInfo != null) {
                callerTrusted = SignatureVerifier.isUidSignedLikeTrusted(this,
                        pkgInfo.applicationInfo.uid);
            }
        }
        return callerTrusted;
    }

    /**
     * Ask the service if user can start VoWiFi.
     *
     * @param token The OAuth token object.
     * @return {@code true} if user was successfully provisioned.
     */
    private boolean validateToken(final AccessToken token) {
        // build service request
        final PreferenceStore store = PreferenceStore.getInstance(this);
        final String url =
                store.getServerUrl() + store.getQuvPath() + "/smf/1.0/validate";
        final HttpRequest httpRequest = new HttpRequest(this, url)
                .addHeader("x-spr-date",
                        HttpRequest.dateFormat.format(new Date()))
                .setMethod("GET");

        httpRequest.addParam("scope", "access_deg_info");
        httpRequest.addHeader("Authorization",
                AuthorizationHeaderBuilder.buildAuthorizationHeader(token, httpRequest));

        HttpResponse response = httpRequest.execute();
        // A null or unsuccessful response counts as not provisioned, not as an exception.
        if (response == null
                || !response.isSuccessful()) {
            // Provisioning Failed
            return false;
        }

        final String responseJson = response.body;

        try {
            JSONObject jResponse = new JSONObject(responseJson);
            // A body the service marks with errors also counts as not provisioned.
            if (ErrorResponse.hasErrors(jResponse)) {
                // Provisioning Failed
                return false;
            }

            // Provisioning successful
            JSONArray provisionResponse = jResponse.getJSONArray("results");
            // True if any entry of results is true, so [false, true] gives true and an empty array
            // gives false; an entry getBoolean cannot read throws and ends as false below.
            boolean started = false;
            for (int index = 0; index < provisionResponse.length(); index++) {
                started |= provisionResponse.getBoolean(index);
            }
            return started;
        } catch (JSONException jse) {
            // Crash reports go out only when SignatureVerifier.isUidTrusted accepts this process's
            // own uid.
            if (SignatureVerifier.isUidTrusted(getApplicationContext(),
                    android.os.Process.myUid())) {
                FirebaseCrash.report(jse);
            }
            return false;
        }
    }

    /**
     * Task to fetch the address page url in background.
     * On success {@code AddressEntryFragment} will be shown if {@code VowifiEnablement} is in
     * {@code STG_LOADING}, else the activity finishes with {@code resultCode}.
     */
    private final class AddressUrlTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return fetchAddressUrl();
        }

        /**
         * Runs on the UI thread. The URL is stored whatever the stage, but only the loading page
         * acts on it here; while the quick start is up, its callbacks use addressUrl and
         * resultCode later.
         */
        @Override
        protected void onPostExecute(String addressUrl) {
            super.onPostExecute(addressUrl);
            VowifiEnablement.this.addressUrl = addressUrl;

            // Handle error if we are still showing loading screen and return
            if (stage == STG_LOADING) {
                if (TextUtils.isEmpty(VowifiEnablement.this.addressUrl)) {
                    Toast.makeText(VowifiEnablement.this, StringResources
                            .sprint_smf_activity_error_loading, Toast.LENGTH_SHORT).show();
                    // resultCode was set in the background before null was returned, so it holds
                    // the failure reason.
                    finishWithCode(resultCode, true);
                } else {
                    showAddressFragment();
                }
            }
        }

        /**
         * @return {@code null} if provisioning is not successful.
         */
        private String fetchAddressUrl() {
            // A verified calling package skips token validation; otherwise validateToken must
            // succeed or the result is RESULT_INVALID_CALLER. onCreate already checked the
            // package, so this branch is the path for callers admitted by token.
            if (!isCallingPackageTrusted(getCallingPackage())) {
                // Failed to validate the caller.
                // Now check if the Token is valid.
                if (!validateToken(oauthToken)) {
                    resultCode = RESULT_INVALID_CALLER;
                    return null;
                }
            }

            final JSONObject serviceResponse =
                    smfClient.buildServiceRequest(oauthToken, "VoWiFi", true);
            // A null reply from the status client is a service error.
            if (serviceResponse == null) {
                // Provisioning Failed
                resultCode = RESULT_SERVICE_ERROR;
                return null;
            }

            if (ErrorResponse.hasErrors(serviceResponse)) {
                ErrorResponse error = ErrorResponse.parse(serviceResponse);
                List<ErrorResponse.ErrorDetail> errors = error == null ? null : error.getErrors();
                // Only the first error detail counts: code 5 maps to RESULT_INVALID_CALLER, 6 to
                // RESULT_INVALID_USER, 10 to RESULT_CANCELED and any other to
                // RESULT_SERVICE_ERROR; with no details it is a service error too. Example:
                // details with codes 6 then 5 give RESULT_INVALID_USER.
                if (errors != null && errors.size() > 0) {
                    final ErrorResponse.ErrorDetail detail = errors.get(0);
                    if (detail.code == 5) {
                        resultCode = RESULT_INVALID_CALLER;
                    } else if (detail.code == 6) {
                        resultCode = RESULT_INVALID_USER;
                    } else if (detail.code == 10) {
                        resultCode = RESULT_CANCELED;
                    } else {
                        resultCode = RESULT_SERVICE_ERROR;
                    }
                    return null; // Provisioning Failed
                }

                // Provisioning Failed
                resultCode = RESULT_SERVICE_ERROR;
                return null;
            }

            // Provisioning successful
            try {
                JSONObject vowifiStatusResponse = serviceResponse.getJSONObject("VoWiFi");
                // Kept for StatusTask; -3 when the field is absent.
                voWifiStatus = vowifiStatusResponse.optInt("Status", -3);
                // getString throws when either field is missing, which lands in the catch below;
                // an empty post data string is still allowed.
                String addrUrl = vowifiStatusResponse.getString("AddrUpdate_URL");
                String postData = vowifiStatusResponse.getString("AddrUpdate_POST_Data");
                if (TextUtils.isEmpty(addrUrl)) {
                    resultCode = RESULT_SERVICE_ERROR;
                    return null; // Provisioning Failed
                }

                // Post data goes on as a query string, adding '?' unless the URL already ends with
                // one. Example: a URL ending in /addr with post data a=1 becomes /addr?a=1, and
                // one ending in /addr? just gets a=1 appended.
                if (!TextUtils.isEmpty(postData)) {
                    if (!addrUrl.endsWith("?")) {
                        addrUrl += "?";
                    }
                    addrUrl += postData;
                }

                // Marks only that the fetch worked; the activity later ends through StatusTask,
                // cancel or an error.
                resultCode = RESULT_SUCCESS;
                return addrUrl; // Provisioning successful
            } catch (JSONException jse) {
                if (SignatureVerifier.isUidTrusted(getApplicationContext(),
                        android.os.Process.myUid())) {
                    FirebaseCrash.report(jse);
                }
                resultCode = RESULT_SERVICE_ERROR;
                return null; // Provisioning Failed
            }
        }
    }

    /**
     * Task to perform status check in background.
     * {@code VowifiEnablement} will be finished with success and the fetched status.
     */
    final class StatusTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            return smfClient.getVoWifiStatus(oauthToken, true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the thread that called execute, which for the page bridge is
            // its script thread; showLoadingFragment posts its work to the UI thread either way.
            showLoadingFragment();
        }

        @Override
        protected void onPostExecute(Integer fetchedStatus) {
            super.onPostExecute(fetchedStatus);
            // voWifiStatus is the status from the address fetch, and fetchedStatus is the new one.
            // Going from 0 to 1 clears the displayed flag, so a later launch can show the quick
            // start again.
            if (voWifiStatus == 0
                    && fetchedStatus == 1) {
                final PreferenceStore store = PreferenceStore.getInstance(VowifiEnablement.this);
                store.setCplusHasDisplayed(false);
            }

            // Ends with RESULT_SUCCESS whatever status came back; the status travels in
            // smf_vowifi_status unless it equals Integer.MIN_VALUE.
            finishWithStatus(RESULT_SUCCESS, fetchedStatus, true);
        }
    }
}
