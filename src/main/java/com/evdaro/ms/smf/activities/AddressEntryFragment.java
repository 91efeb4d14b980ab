/*
 * Shows the hosted address page in a WebView inside VowifiEnablement and relays page events back
 * to that activity. onCreateView turns on JavaScript and multiple windows, hands window.open
 * targets and links ending in .pdf to an external app through ACTION_VIEW, and ends the activity
 * with RESULT_SERVICE_ERROR on an SSL or load error. A script bridge named
 * WiFiCallingWebViewController lets the page start a status check or cancel. The page address is
 * read from the host's addressUrl, which the activity sets before it shows this fragment.
 */
package com.evdaro.ms.smf.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.SprintSmfResources.IdResources;
import com.evdaro.ms.smf.SprintSmfResources.LayoutResources;
import com.evdaro.ms.smf.SprintSmfResources.StringResources;
import com.evdaro.ms.smf.internal.http.HttpRequest;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

public class AddressEntryFragment extends Fragment {

    /** Log tag. */
    private static final String LOG_TAG =
            "SMF-" + AddressEntryFragment.class.getSimpleName();

    /**
     * Cast from getActivity in onCreate and used by every callback, so this fragment must only be
     * attached to a VowifiEnablement; any other activity makes the cast throw ClassCastException.
     */
    private VowifiEnablement host;
    /**
     * Package-private so the activity's onBackPressed can step back through page history; null
     * until onCreateView has run.
     */
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (VowifiEnablement) getActivity();
    }

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(LayoutResources.fragment_sprint_smf_address_entry,
                container, false);

        // set up webview to display hosted content
        webView = (WebView) view.findViewById(IdResources.sprint_smf_vowifi_webview);
        // Page requests carry the same user agent string as the library's own HttpRequest calls.
        webView.getSettings().setUserAgentString(HttpRequest.userAgent);
        webView.getSettings().setJavaScriptEnabled(true);
        // With multiple-window support on, a window.open call reaches onCreateWindow below instead
        // of loading in place.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);

        /** Just in case w/p uses window.open() to open docs in a browser. */
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                    Message resultMsg) {
                // The target comes from the hit test of the WebView that asked for the window; a
                // null result or an empty extra opens nothing.
                final WebView.HitTestResult hitTestResult = view.getHitTestResult();
                final String url = hitTestResult == null ? null : hitTestResult.getExtra();

                if (!TextUtils.isEmpty(url)) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    final Context context = view.getContext();
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        // Crash reports are sent only when SignatureVerifier.isUidTrusted accepts
                        // this process's own uid; either way the page stays where it is.
                        if (SignatureVerifier.isUidTrusted(host.getApplicationContext(),
                                android.os.Process.myUid())) {
                            FirebaseCrash.report(anfe);
                        }
                    }
                }
                // Returning false tells WebView no window was created, so resultMsg is never sent
                // and the page never gets a child window.
                return false;
            }
        });

        /** Handle links to external docs. */
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            // Pre-Lollipop variant. Only the URL suffix is checked, case-sensitively:
            // .../terms.pdf opens in an external viewer and true stops the WebView from loading
            // it, while .../terms.pdf?v=2 or .../terms.PDF return false and load in place.
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url) && url.endsWith(".pdf")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    final Context context = view.getContext();
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        if (SignatureVerifier.isUidTrusted(host.getApplicationContext(),
                                android.os.Process.myUid())) {
                            FirebaseCrash.report(anfe);
                        }
                    }
                    return true;
                }
                return false;
            }

            // Lollipop and later use this variant; a null request or URL becomes an empty string,
            // which falls through to false so the WebView loads as usual.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final Uri uri = request == null ? null : request.getUrl();
                final String url = uri == null ? "" : uri.toString();
                if (!TextUtils.isEmpty(url) && url.endsWith(".pdf")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    final Context context = view.getContext();
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        if (SignatureVerifier.isUidTrusted(host.getApplicationContext(),
                                android.os.Process.myUid())) {
                            FirebaseCrash.report(anfe);
                        }
                    }
                    return true;
                }
                return false;
            }

            // Any SSL error ends the flow: a short toast, then the activity finishes with
            // RESULT_SERVICE_ERROR and slides out.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Toast.makeText(host, StringResources.sprint_smf_activity_error_loading,
                        Toast.LENGTH_SHORT).show();
                host.finishWithCode(VowifiEnablement.RESULT_SERVICE_ERROR, true);
            }

            // The int-code error callback ends the flow the same way as an SSL error.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                Toast.makeText(host, StringResources.sprint_smf_activity_error_loading,
                        Toast.LENGTH_SHORT).show();
                host.finishWithCode(VowifiEnablement.RESULT_SERVICE_ERROR, true);
            }
        });

        final JavascriptBridge bridge = new JavascriptBridge();
        // Registered only from API 17, where script sees just the methods annotated with
        // JavascriptInterface; on older devices the page cannot reach the bridge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(bridge, "WiFiCallingWebViewController");
        }
        // addressUrl already includes any post data the activity appended as a query string.
        webView.loadUrl(host.addressUrl);

        return view;
    }

    /**
     * Callback interface to allow web page events to be relayed back to {@code VowifiEnablement}.
     */
    private final class JavascriptBridge {

        /** Constructor. */
        JavascriptBridge() {
        }

        /**
         * Called from script, off the UI thread; StatusTask shows the loading page, fetches the
         * status and then ends the activity with RESULT_SUCCESS.
         */
        @JavascriptInterface
        public void phoneServicesAccountStatusChanged() {
            host.new StatusTask().execute();
        }

        /**
         * The page's own cancel button ends the flow with RESULT_CANCELED and the slide-out, as
         * back does when there is no page history.
         */
        @JavascriptInterface
        public void cancelButtonPressed() {
            host.finishWithCode(VowifiEnablement.RESULT_CANCELED, true);
        }
    }
}
