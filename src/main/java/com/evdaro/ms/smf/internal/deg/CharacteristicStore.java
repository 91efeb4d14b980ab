/*
 * Parses an XML document of characteristic elements holding parm name/value pairs, and answers
 * lookups on them. parse keeps an encrypted copy of the whole input, clears earlier results and
 * pull-parses: startElement opens a characteristic or adds a parm to the open one, and
 * endCharacteristic files the finished characteristic and reopens its enclosing one from parents.
 * Parm values named "token" are encrypted as they are read and decrypted only when
 * getCharacteristicJson or getCharacteristicValue returns them. Both lookups go through
 * findParams, so parse must run before either gives results.
 */
package com.evdaro.ms.smf.internal.deg;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.util.Xml;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.internal.net.CryptoUtil;
import com.evdaro.ms.smf.internal.net.SignatureVerifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stores and parses all character data from the authentication response.
 */
public class CharacteristicStore {
    private static final String TAG = "SMF-" + CharacteristicStore.class.getSimpleName();

    /**
     * Application context, used for every CryptoUtil call; DegClient also reads it with
     * encryptedXml to decrypt the stored response.
     */
    final Context context;

    /**
     * Set before parsing starts, so it holds the input even when parsing then fails.
     */
    String encryptedXml;

    /**
     * Filled in closing-tag order, so the list order decides which match findParams returns.
     */
    private final List<Characteristic> characteristics = new ArrayList<
            Characteristic>();

    /**
     * The characteristic that parm tags are added to; null before the first one opens and after
     * the outermost one closes.
     */
    private Characteristic current;

    /**
     * The characteristics around current, innermost first, while nested ones are read.
     */
    private final ArrayDeque<Characteristic> parents = new ArrayDeque<Characteristic>();

    /**
     * Keeps only the application context, so the store does not hold on to the caller's context.
     */
    public CharacteristicStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns null for an empty type or no match; otherwise every parm of the first match, with
     * the token value decrypted.
     */
    public final JSONObject getCharacteristicJson(String type, String parm) {
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        Map<String, String> attr = findParams(type, parm);
        if (attr == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> val : attr.entrySet()) {
            try {
                String parmName = val.getKey();
                String parmValue = val.getValue();
                if ("token".equals(parmName)) {
                    parmValue = CryptoUtil.decrypt(context, parmValue);
                }
                json.put(parmName, parmValue);
            } catch (JSONException e) {
                // Reports only when SignatureVerifier.isUidTrusted accepts this process's UID; the
                // failed entry is left out and the loop goes on.
                if (SignatureVerifier.isUidTrusted(context, Process.myUid())) {
                    FirebaseCrash.report(e);
                }
            }
        }

        return json;
    }

    /**
     * Gets the parm matching the query arguments.
     */
    final String getCharacteristicValue(String type, String parm, String name) {
        // Null when name is empty, nothing matches, or the match lacks that key; for example
        // ("VERS", null, "validity") gives the first VERS characteristic's validity.
        String value = null;
        if (!TextUtils.isEmpty(name)) {
            Map<String, String> attr = findParams(type, parm);
            if (attr != null && attr.containsKey(name)) {
                value = attr.get(name);
                if ("token".equals(name)) {
                    value = CryptoUtil.decrypt(context, value);
                }
            }
        }
        return value;
    }

    /**
     * Parses xml stored in the supplied String.
     */
    public final boolean parse(String xml) {
        // Empty or null input returns false and leaves the stored results untouched.
        boolean result = false;

        if (!TextUtils.isEmpty(xml)) {
            InputStream inputStream = null;
            try {
                // Keep an encrypted copy of the document
                encryptedXml = CryptoUtil.encrypt(context, xml);

                // Clearing here means a reused store answers only from the latest document.
                characteristics.clear();

                // Get and initialize parser
                inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); // Disable
                // namespace processing
                parser.setInput(inputStream, null); // Set stream to read
                // nextTag places the parser on the first start tag for parseDocument; input that
                // does not begin with a tag throws, is caught below and yields false.
                parser.nextTag(); // Advance to the first tag

                // Parse document
                result = parseDocument(parser);
            } catch (Exception e) {
                if (SignatureVerifier.isUidTrusted(context, Process.myUid())) {
                    FirebaseCrash.report(e);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        if (SignatureVerifier.isUidTrusted(context, Process.myUid())) {
                            FirebaseCrash.report(e);
                        }
                    }
                }
            }
        }

        return result;
    }

    private void endCharacteristic(XmlPullParser parser) {
        String tagName = parser.getName();

        if ("characteristic".equalsIgnoreCase(tagName)) {
            // Characteristics are added on their closing tag, in the order of those tags, so a nested
            // one comes before the one around it; findParams returns the first match.
            characteristics.add(current);
            // poll gives null when no enclosing characteristic is waiting, so current is null
            // again after the outermost one closes.
            current = parents.poll();
        }
    }

    /**
     * Finds params that match a query.
     */
    private Map<String, String> findParams(String type, String parm) {
        // With parm empty, the first characteristic of that type matches; otherwise its "AppID"
        // parm must equal parm, e.g. ("APPLICATION", "svc") needs AppID "svc".
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        for (Characteristic item : characteristics) {
            if (TextUtils.equals(item.type, type)) {
                Map<String, String> attr = item.parms;
                if (TextUtils.isEmpty(parm) || TextUtils.equals(attr.get("AppID"), parm)) {
                    return attr;
                }
            }
        }

        return null;
    }

    /**
     * Returns true only when END_DOCUMENT is reached; characteristics already filed before an
     * error stay in the list.
     */
    private boolean parseDocument(XmlPullParser parser) {
        boolean result;

        try {
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG: {
                        startElement(parser);
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        endCharacteristic(parser);
                        break;
                    }
                    default:
                        break;
                }

                try {
                    type = parser.next();
                } catch (XmlPullParserException e) {
                    // A malformed event ends the parse, which then returns false
                    throw e;
                }
            }
            result = true;
        } catch (Exception e) {
            if (SignatureVerifier.isUidTrusted(context, Process.myUid())) {
                FirebaseCrash.report(e);
            }
            result = false;
        }

        return result;
    }

    private void startElement(XmlPullParser parser) {
        String tagName = parser.getName();

        if ("characteristic".equalsIgnoreCase(tagName)) {
            // Saving the open characteristic lets endCharacteristic restore it when the nested one
            // closes.
            if (current != null) {
                parents.push(current);
            }
            current = new Characteristic();
            current.type = parser.getAttributeValue(null, "type");
            current.parms = new HashMap<String, String>();
        } else if ("parm".equalsIgnoreCase(tagName)) {
            String parmName = parser.getAttributeValue(null, "name");
            String parmValue = parser.getAttributeValue(null, "value");
            if ("token".equals(parmName)) {
                // Tokens are kept only in encrypted form inside parms.
                parmValue = CryptoUtil.encrypt(context, parmValue);
            }
            // A parm outside any characteristic finds current null and throws; parseDocument
            // catches it and returns false.
            current.parms.put(parmName, parmValue);
        }
    }

    /**
     * parms is replaced with a new map by startElement for each characteristic it opens.
     */
    private static final class Characteristic {
        String type;

        HashMap<String, String> parms = new HashMap<
                String, String>();
    }
}
