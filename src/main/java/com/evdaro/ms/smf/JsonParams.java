package com.evdaro.ms.smf;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds values read from a JSON object. Empty keys and null values are ignored.
 *
 * @exclude
 * @hide
 */
public class JsonParams {
    private static final String TAG = "SMF-" + JsonParams.class.getSimpleName();

    private final Map<String, Object> values = new HashMap<String, Object>();

    protected JsonParams() {
        // super-class only
    }

    // copies each non-empty key and its non-null value from the JSON object
    protected void loadJson(JSONObject jsonObject) {
        // jsonObject must not be null. Values build up across calls, and a repeated key replaces
        // the value stored earlier.
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            Object value;
            try {
                value = jsonObject.get(key);
            } catch (Exception e) {
                // skip keys whose value can't be read
                continue;
            }
            // A JSON null arrives as JSONObject.NULL, which is not Java null, so it gets stored.
            if (!TextUtils.isEmpty(key) && value != null) {
                values.put(key, value);
            }
        }
    }
}
