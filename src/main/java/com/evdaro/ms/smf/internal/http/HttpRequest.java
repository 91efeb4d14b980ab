/*
 * Builds one HTTP or HTTPS request and sends it, turning the reply into an HttpResponse. The
 * constructor checks the URL and adds a User-Agent header, plus a device-identity header when an
 * identity is found. Callers then chain addHeader, addParam, setMethod and setBody before calling
 * execute. execute appends the query string, gets a connection from NetworkConnector, copies the
 * header map onto it, writes the body for POST and PUT, and passes the connection to readResponse.
 * When a network is missing or an Exception occurs, execute returns null instead of throwing; any
 * network it acquired is released.
 */
package com.evdaro.ms.smf.internal.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.internal.net.CryptoUtil;
import com.evdaro.ms.smf.internal.net.DeviceInfo;
import com.evdaro.ms.smf.internal.net.NetworkConnector;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class HttpRequest {
    private static final String logTag = "SMF-" + HttpRequest.class.getSimpleName();
    /**
     * HTTP-style date pattern with Locale.US, so day and month names come out in English whatever
     * the device locale is.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
    /**
     * Built once at class load from the Build fields of the running device.
     */
    public static final String userAgent = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + "; SMF/5.1.2; M/" + Build.MANUFACTURER + ") AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
    private String body;
    private HostnameVerifier hostnameVerifier;
    /**
     * Each key maps to a list of values: execute sets a single value and adds each value
     * separately when there are several.
     */
    public final HashMap<String, List<String>> headers;
    /**
     * When true, execute sends over the network acquired through NetworkConnector and skips its
     * own active-network check.
     */
    public boolean mobileAllowed;
    public String method;
    private final Context context;
    /**
     * Keys and values are stored already URL-encoded, so buildQueryString joins them without
     * encoding again.
     */
    public final HashMap<String, String> params;
    private String url;

    /**
     * setUrl runs first and throws IllegalArgumentException for an empty or non-HTTP(S) URL, so an
     * instance never holds an invalid URL.
     */
    public HttpRequest(Context context, String url) {
        this.params = new HashMap<>();
        this.headers = new HashMap<>();
        this.mobileAllowed = false;
        this.method = "GET";
        this.context = context;
        setUrl(url);
        addHeader("User-Agent", userAgent);
        String deviceId = getDeviceId(this.context);
        if (!TextUtils.isEmpty(deviceId)) {
            addHeader("X-Sprint-DeviceId", deviceId);
        }
    }

    /**
     * An empty key throws, but an empty or null value is silently ignored. Repeated keys
     * accumulate: addHeader("A","1") then addHeader("A","2") leaves ["1","2"], and both are sent.
     */
    public final HttpRequest addHeader(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Header key and value cannot be empty");
        }
        if (TextUtils.isEmpty(value)) {
            return this;
        }
        List<String> hv;
        if (this.headers.containsKey(key)) {
            hv = this.headers.get(key);
        } else {
            hv = new ArrayList(1);
        }
        hv.add(value);
        this.headers.put(key, hv);
        return this;
    }

    /**
     * An empty map throws. Values are appended to any list already stored under the same key. For
     * a new key they are copied into a fresh list, so the caller's list is never stored.
     */
    public final HttpRequest addHeaders(Map<String, List<String>> headers) {
        if (headers.size() <= 0) {
            throw new IllegalArgumentException("Header key and value cannot be empty");
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            List<String> hv;
            if (this.headers.containsKey(key)) {
                hv = this.headers.get(key);
            } else {
                hv = new ArrayList(value.size());
            }
            hv.addAll(value);
            this.headers.put(key, hv);
        }
        return this;
    }

    /**
     * Both parts are encoded as UTF-8 form data, so "a b" becomes "a+b". Adding a key again
     * replaces its earlier value, and an empty value is skipped.
     */
    public final HttpRequest addParam(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Parameter key and value cannot be empty");
        } else if (TextUtils.isEmpty(value)) {
            return this;
        } else {
            try {
                this.params.put(URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
            return this;
        }
    }

    /**
     * Bundle.getString returns null for values that are not Strings, so addParam skips those
     * entries instead of throwing.
     */
    public final HttpRequest addParams(Bundle params) {
        for (String key : params.keySet()) {
            addParam(key, params.getString(key));
        }
        return this;
    }

    /**
     * Returns null when the stored URL cannot be parsed.
     */
    public final String getHost() {
        try {
            return new URL(this.url).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public final String getPath() {
        String path = "";
        try {
            return new URL(this.url).getPath();
        } catch (MalformedURLException e) {
            return path;
        }
    }

    /**
     * The query string is appended even when parsing fails, so callers still get the parameters
     * after an empty path.
     */
    public final String getPathWithQuery() {
        String path = "";
        try {
            return new URL(this.url).getPath() + buildQueryString();
        } catch (MalformedURLException e) {
            return path + buildQueryString();
        }
    }

    public final int getPort() {
        int port;
        try {
            URL parsedUrl = new URL(this.url);
            port = parsedUrl.getPort();
            return port == -1 ? parsedUrl.getDefaultPort() : port;
        } catch (MalformedURLException e) {
            if (this.url.startsWith("https")) {
                return 443;
            }
            return 80;
        }
    }

    // First available of IMEI, MEID, IMSI and Android ID, prefixed with its kind and Base64-encoded.
    public static String getDeviceId(Context ctx) {
        // Each source is tried only while no earlier one gave a value. When none does, the empty
        // string is returned and the constructor adds no identity header.
        String id = null;
        DeviceInfo deviceInfo = DeviceInfo.getInstance(ctx);
        String imei = deviceInfo.getImei();
        if (!TextUtils.isEmpty(imei)) {
            id = "IMEI/" + imei;
        }
        if (TextUtils.isEmpty(id)) {
            String meid = deviceInfo.getMeid();
            if (!TextUtils.isEmpty(meid)) {
                id = "MEID/" + meid;
            }
        }
        if (TextUtils.isEmpty(id)) {
            String imsi = deviceInfo.getImsi();
            if (!TextUtils.isEmpty(imsi)) {
                id = "IMSI/" + imsi;
            }
        }
        if (TextUtils.isEmpty(id)) {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                id = "ASN/" + androidId;
            }
        }
        if (TextUtils.isEmpty(id)) {
            return "";
        }
        try {
            return Base64.encodeToString(id.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // The encoding failure is reported to crash reporting only when this process's uid
            // passes the signature check; either way the caller gets the empty string.
            if (SignatureVerifier.isUidTrusted(ctx, android.os.Process.myUid())) {
                FirebaseCrash.report(e);
            }
            return "";
        }
    }

    // With mobileAllowed the request uses the network acquired from NetworkConnector,
    // which is released again on every exit path.
    public final HttpResponse execute() {
        NetworkConnector networkConnector = NetworkConnector.getInstance(this.context);
        try {
            // The query string is built once here, so parameters added after execute starts are
            // not sent.
            String requestUrl = this.url + buildQueryString();
            // When acquiring fails or no network ends up bound, the acquired network is released
            // and null is returned without opening a connection.
            if (this.mobileAllowed && !networkConnector.acquireNetwork()) {
                if (this.mobileAllowed) {
                    networkConnector.releaseNetwork();
                }
                return null;
            } else if (this.mobileAllowed && !networkConnector.hasBoundNetwork()) {
                if (this.mobileAllowed) {
                    networkConnector.releaseNetwork();
                }
                return null;
            } else {
                boolean hasNetworkConnectivity;
                if (this.mobileAllowed) {
                    hasNetworkConnectivity = true;
                } else {
                    // Without mobileAllowed, the request goes ahead only when ConnectivityManager
                    // reports a connected active network.
                    NetworkInfo networkInfo = ((ConnectivityManager) networkConnector.appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (networkInfo == null || !networkInfo.isConnected()) {
                        hasNetworkConnectivity = false;
                    } else {
                        hasNetworkConnectivity = true;
                    }
                }
                if (hasNetworkConnectivity) {
                    // The flag is passed on so NetworkConnector can open the connection over the
                    // acquired network.
                    HttpURLConnection conn = NetworkConnector.getInstance(this.context).openConnection(requestUrl, this.mobileAllowed);
                    // Connect and read each time out after 65 seconds; redirects are followed and
                    // caches bypassed.
                    conn.setConnectTimeout(65000);
                    conn.setReadTimeout(65000);
                    conn.setInstanceFollowRedirects(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod(this.method);
                    if (this.hostnameVerifier != null && conn instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) conn).setHostnameVerifier(this.hostnameVerifier);
                    }
                    // A single value goes through setRequestProperty, which replaces any earlier
                    // value for that key. Several values go through addRequestProperty so each is
                    // sent; keys with empty or null lists are skipped.
                    for (Map.Entry<String, List<String>> entry : this.headers.entrySet()) {
                        List<String> values = entry.getValue();
                        if (values != null) {
                            if (values.size() > 1) {
                                for (String header : entry.getValue()) {
                                    conn.addRequestProperty(entry.getKey(), header);
                                }
                            } else if (values.size() == 1) {
                                conn.setRequestProperty(entry.getKey(), values.get(0));
                            }
                        }
                    }
                    // Output is enabled only for POST and PUT, and a body is written only when
                    // setBody was called; any other method sends no body.
                    if ("POST".equals(this.method) || "PUT".equals(this.method)) {
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        if (!TextUtils.isEmpty(this.body)) {
                            OutputStream os = conn.getOutputStream();
                            // Closing the writer closes the stream too, also when writing fails.
                            try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"))) {
                                bufferedWriter.write(this.body);
                                bufferedWriter.flush();
                            }
                            os.close();
                        }
                    } else {
                        conn.setDoInput(true);
                        conn.setDoOutput(false);
                    }
                    // The body has to be fully written before connect and readResponse, which
                    // reads the status and the reply.
                    conn.connect();
                    HttpResponse response = readResponse(conn);
                    if (this.mobileAllowed) {
                        networkConnector.releaseNetwork();
                    }
                    return response;
                }
                if (this.mobileAllowed) {
                    networkConnector.releaseNetwork();
                }
                return null;
            }
        } catch (Exception e) {
            // Release here covers any Exception from connecting, writing or configuring, and the
            // caller gets null.
            if (this.mobileAllowed) {
                networkConnector.releaseNetwork();
            }
            return null;
        } catch (Throwable th) {
            // Throwables that are not Exceptions still release the network but are rethrown to the
            // caller.
            if (this.mobileAllowed) {
                networkConnector.releaseNetwork();
            }
            throw th;
        }
    }

    /**
     * An empty body throws, and a valid one also sets Content-MD5, which execute sends with the
     * other headers.
     */
    public final HttpRequest setBody(String body) {
        if (TextUtils.isEmpty(body)) {
            throw new IllegalArgumentException("Body cannot be empty");
        }
        this.body = body;
        // Each call replaces the Content-MD5 value with the new body's.
        this.headers.remove("Content-MD5");
        addHeader("Content-MD5", CryptoUtil.md5Base64(this.body));
        return this;
    }

    /**
     * Any non-empty string is accepted; HttpURLConnection rejects unknown methods when execute
     * applies it, and execute then returns null.
     */
    public final HttpRequest setMethod(String method) {
        if (TextUtils.isEmpty(method)) {
            throw new IllegalArgumentException("HTTP method cannot be empty");
        }
        this.method = method;
        return this;
    }

    /**
     * URLUtil.isValidUrl must pass, and the scheme must also be http or https.
     */
    private HttpRequest setUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("URL cannot be empty");
        } else if (!URLUtil.isValidUrl(url) || (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url))) {
            throw new IllegalArgumentException("Illegal URL");
        } else {
            this.url = url;
            return this;
        }
    }

    /**
     * Returns the empty string with no parameters, otherwise "?" and key=value pairs joined by
     * "&". The order follows HashMap iteration, so {a=1, b=2} may yield "?a=1&b=2" or "?b=2&a=1".
     */
    private String buildQueryString() {
        StringBuilder sb = new StringBuilder();
        if (this.params.size() <= 0) {
            return sb.toString();
        }
        sb.append("?");
        boolean first = true;
        for (Map.Entry<String, String> entry : this.params.entrySet()) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            sb.append(entry.getKey());
            sb.append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Reads the status, headers and body of a connection that is already set up.
     */
    private static HttpResponse readResponse(HttpURLConnection conn) {
        try {
            HttpResponse response = new HttpResponse();
            // Status 400 and above switches reading to the error stream, because getInputStream
            // throws for such codes.
            response.statusCode = conn.getResponseCode();
            // Header entries with empty value lists are left out; the rest keep their whole value
            // list.
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                List<String> values = entry.getValue();
                if (values != null && values.size() > 0) {
                    response.headers.put(entry.getKey(), entry.getValue());
                }
            }
            // Content-Length 10 stops the loop once total reaches 10, even if the stream has more
            // data.
            int length = conn.getContentLength();
            InputStream input = response.statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            BufferedInputStream buffer = new BufferedInputStream(input, 8192);
            byte[] data = new byte[8192];
            int total = 0;
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            while (true) {
                // Reading stops at Content-Length when it is known. When it is -1, reading
                // continues to the end of the stream.
                // A response without a body, such as an error with no error stream, reads as empty.
                if (input == null || (length >= 0 && total >= length)) {
                    break;
                }
                int count = buffer.read(data);
                if (count > 0) {
                    total += count;
                    os.write(data, 0, count);
                } else {
                    break;
                }
            }
            buffer.close();
            // The collected bytes are decoded as UTF-8 whatever charset the response declares.
            response.body = os.toString("UTF-8");
            return response;
        } catch (Exception e) {
            // Any failure while reading makes the whole response null, and drops the connection.
            conn.disconnect();
            return null;
        }
    }
}
