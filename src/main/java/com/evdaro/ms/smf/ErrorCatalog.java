/*
 * Models an error reply as a list of entries, each with an integer code, four optional text fields
 * and a map for any other keys, and converts it to and from a JSON object that holds those entries
 * in an "errors" array. Callers either build a reply with the addError methods or read one with
 * parse. toString writes the same key names back, so a parsed reply can be written out again.
 * hasErrors is a quick check on raw JSON before parsing. The class also exposes a fixed array of
 * carrier package names.
 */
package com.evdaro.ms.smf;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error response types and trusted carrier package names. Only for internal use.
 *
 * @hide
 * @exclude
 */
public class ErrorCatalog {

    /**
     * Four package names, kept in the order written.
     */
    public static final String[] carrierPackages = {
            "com.evdaro.ms.smf.services",
            "com.evdaro.ms.smf.carrierhub",
            "com.boost.ms.smf.carrierhub",
            "com.vmu.ms.smf.carrierhub"
    };

    public static class ErrorResponses {
        /**
         * The private constructor can still be reached by classes nested in the same top-level
         * class, so ErrorResponse can extend it while outside code can neither create it nor
         * subclass it.
         */
        public static class ErrorResponseBase {
            // no members here, simple root class for other errors

            private ErrorResponseBase() {}
        }

        public static class ErrorResponse extends ErrorResponseBase {
            private static final String TAG = "SMF-" + ErrorResponse.class.getSimpleName();

            /**
             * Entries stay in insertion order and duplicates are kept; getErrors returns this same
             * list, so a caller's changes to it show up in toString.
             */
            private final List<ErrorDetail> errors;

            public ErrorResponse() {
                errors = new ArrayList<ErrorDetail>();
            }

            /**
             * Appends the entry as is and returns this response for chaining, so new
             * ErrorResponse().addError(1, "a").addError(2, "b") yields two entries in that order.
             */
            public ErrorResponse addError(ErrorDetail error) {
                errors.add(error);
                return this;
            }

            public ErrorResponse addError(int code, String message) {
                return addErrorDetails(code, null, message, null, null, null);
            }

            public ErrorResponse addError(int code, String message, Map<String, String> extras) {
                return addErrorDetails(code, null, message, null, null, extras);
            }

            public ErrorResponse addErrorDetails(
                    int code,
                    String friendlyDescription,
                    String message,
                    String system,
                    String systemCode,
                    Map<String, String> extras
            ) {
                final ErrorDetail error = new ErrorDetail();
                error.code = code;
                error.friendlyDescription = friendlyDescription;
                error.message = message;
                error.system = system;
                error.systemCode = systemCode;
                // Entries are copied into the entry's own map, so later changes to the caller's
                // map don't reach it; null or empty extras leave the map empty.
                if (extras != null && !extras.isEmpty()) {
                    error.extras.putAll(extras);
                }
                return addError(error);
            }

            /**
             * Returns null only for null input; otherwise it returns a response, which is empty
             * when "errors" is absent or is not an array.
             */
            public static ErrorResponse parse(JSONObject jsonObject) {
                if (jsonObject == null) {
                    return null;
                }

                ErrorResponse response = new ErrorResponse();
                try {
                    if (jsonObject.has("errors")) {
                        final JSONArray array = jsonObject.getJSONArray("errors");
                        for (int i = 0; i < array.length(); i++) {
                            // Failures are caught per element, so one bad element is dropped while
                            // the rest are kept; an element that isn't an object or lacks an
                            // integer "code" is skipped.
                            try {
                                final JSONObject object = array.getJSONObject(i);
                                final ErrorDetail error = new ErrorDetail();
                                error.code = object.getInt("code");
                                if (object.has("friendlyDescription")) {
                                    error.friendlyDescription = object.getString(
                                            "friendlyDescription");
                                }
                                if (object.has("message")) {
                                    error.message = object.getString("message");
                                }
                                if (object.has("system")) {
                                    error.system = object.getString("system");
                                }
                                if (object.has("systemCode")) {
                                    error.systemCode = object.getString("systemCode");
                                }
                                // Every key other than the five named ones goes into extras as
                                // text, since getString coerces numbers, booleans and nested
                                // values to strings, so {"code":10,"retry":5} gives code 10 and
                                // extras {"retry":"5"}.
                                Iterator<String> keys = object.keys();
                                while (keys.hasNext()) {
                                    final String key = keys.next();
                                    if (!("code".equals(key)
                                            || "friendlyDescription".equals(key)
                                            || "message".equals(key)
                                            || "system".equals(key)
                                            || "systemCode".equals(key))) {
                                        error.extras.put(key, object.getString(key));
                                    }
                                }
                                response.addError(error);
                            } catch (JSONException je) {
                                // skip it
                            }
                        }
                    }
                } catch (JSONException jse) {
                    // can't get the errors
                }

                return response;
            }

            public List<ErrorDetail> getErrors() {
                return errors;
            }

            /**
             * True for null input as well as for any object with an "errors" key, even when that
             * array is empty, so a missing reply counts as an error.
             */
            public static boolean hasErrors(JSONObject jsonObject) {
                return jsonObject == null || jsonObject.has("errors");
            }

            @Override
            public String toString() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray errs = new JSONArray();
                    for (ErrorDetail error : errors) {
                        JSONObject json = new JSONObject();
                        json.put("code", error.code);
                        // Null and empty strings are both left out, so after a round trip an empty
                        // field comes back as null.
                        if (!TextUtils.isEmpty(error.friendlyDescription)) {
                            json.put("friendlyDescription", error.friendlyDescription);
                        }
                        if (!TextUtils.isEmpty(error.message)) {
                            json.put("message", error.message);
                        }
                        if (!TextUtils.isEmpty(error.system)) {
                            json.put("system", error.system);
                        }
                        if (!TextUtils.isEmpty(error.systemCode)) {
                            json.put("systemCode", error.systemCode);
                        }
                        // Extras are written after the named fields, so an extras key such as
                        // "message" replaces the named value in the output.
                        if (!error.extras.isEmpty()) {
                            for (Map.Entry<String, String> entry : error.extras.entrySet()) {
                                json.put(entry.getKey(), entry.getValue());
                            }
                        }
                        errs.put(json);
                    }
                    // With no entries the "errors" key is left out and the result is "{}", for
                    // which hasErrors then returns false.
                    if (errs.length() > 0) {
                        jsonObject.put("errors", errs);
                    }
                    // noinspection MagicNumber
                    return jsonObject.toString(4);
                } catch (JSONException jse) {
                    // Reached when put rejects a name, for example a null key in extras; the whole
                    // text is then empty.
                    return "";
                }
            }

            public static final class ErrorDetail {
                public int code;
                public String friendlyDescription;
                public String message;
                public String system;
                public String systemCode;
                /**
                 * Created in the constructor and never reassigned, so it is never null and callers
                 * fill it in place.
                 */
                public final Map<String, String> extras;

                public ErrorDetail() {
                    extras = new HashMap<String, String>();
                }
            }
        }
    }
}
