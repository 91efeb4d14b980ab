package com.evdaro.ms.smf.internal.http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A response that HttpRequest read: its status code, headers and UTF-8 body.
 */
public class HttpResponse {
    public int statusCode;
    public String body;
    public final Map<String, List<String>> headers = new HashMap<>();

    /** Status 200 to 299. */
    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    /** The first value of a header, its name matched without regard to case; null if absent. */
    public String getHeader(String name) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }
}
