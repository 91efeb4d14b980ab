/*
 * Keeps a process-wide map from event name to the components registered for it, persisted in the
 * push_events SharedPreferences file. The first getInstance call creates the single instance,
 * whose constructor loads the stored map. Later calls only replace the context reference when it
 * has been cleared. registerComponents adds new component/event pairs and, when something changed,
 * rewrites the whole file through saveEvents. Each stored value is an encrypted JSON array of
 * flattened component names, which loadEvents decrypts again.
 */
package com.evdaro.ms.smf.internal.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.internal.net.CryptoUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class manages tracking for components that register for event callbacks
 */
public class PushEventStore {

    private static final String LOG_TAG = "SMF-" + PushEventStore.class.getSimpleName();
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static PushEventStore sInstance = null;
    /**
     * In-memory copy of all registrations. saveEvents clears the file and writes this whole map,
     * so it must hold every event, not only changed ones.
     */
    private final Map<String, List<ComponentName>> componentsByEvent = new HashMap<>();
    private final SharedPreferences prefs;
    /**
     * CryptoUtil needs this context for encrypting and decrypting, and load and save stop early
     * once the reference is cleared.
     */
    private WeakReference<Context> contextRef = null;

    /**
     * Loading runs in the constructor, so the map is filled before getInstance returns the first
     * instance.
     */
    private PushEventStore(Context context) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        prefs = context.getApplicationContext().getSharedPreferences("push_events", Context.MODE_PRIVATE);
        loadEvents();
    }

    public static PushEventStore getInstance(Context context) {
        synchronized (PushEventStore.class) {
            if (sInstance == null) {
                sInstance = new PushEventStore(context.getApplicationContext());
            } else if (sInstance.contextRef.get() == null) {
                sInstance.contextRef = new WeakReference<>(context.getApplicationContext());
            }
        }
        return sInstance;
    }

    /**
     * Returns 0 when at least one event gained the component and the save succeeded, 1 when every
     * event already listed it, and 2 for null or empty input or a failed save. For example, with
     * events [a, b] and the component already under a, only b changes, the file is rewritten and 0
     * is returned.
     */
    public final synchronized int registerComponents(List<String> events, ComponentName component) {
        boolean bDirty = false;
        int retVal = 2;
        if (events != null && events.size() > 0 && component != null) {
            List<ComponentName> recipients;

            for (String event : events) {
                if (componentsByEvent.containsKey(event)) {
                    recipients = componentsByEvent.get(event);
                } else {
                    recipients = new ArrayList<>();
                }
                // ComponentName equality keeps each component listed once per event, and for the
                // same reason a repeated event name in the input adds nothing twice.
                if (!recipients.contains(component)) {
                    recipients.add(component);
                    // The put is needed for a new list; for an existing list it stores the same
                    // list again.
                    componentsByEvent.put(event, recipients);
                    bDirty = true;
                }
            }

            if (bDirty) {
                // On a failed save the map already holds the new entries, so the next successful
                // save writes them too.
                if (saveEvents()) {
                    retVal = 0;
                } else {
                    retVal = 2;
                }
            } else {
                retVal = 1;
            }
        }
        return retVal;
    }

    /**
     * Each preference key is an event name and each value an encrypted JSON array of flattened
     * ComponentNames. Entries whose key or decrypted value is empty are skipped. A value that
     * isn't valid JSON still maps its event to the list built before the parse failed.
     */
    private synchronized void loadEvents() {

        final Map all = prefs.getAll();
        if (all != null && !all.isEmpty()) {
            // Without a context nothing can be decrypted, so this is logged and the map stays
            // empty.
            if (contextRef.get() == null) {
                FirebaseCrash.logcat(Log.ERROR, LOG_TAG, "Context is empty");
                return;
            }
            String eventName;
            String componentList;
            List<ComponentName> recipients;
            for (Object entry : all.entrySet()) {
                eventName = (String)((Map.Entry)entry).getKey();
                componentList = CryptoUtil.decrypt(contextRef.get(),
                                                   (String)((Map.Entry)entry).getValue());

                if (!TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(componentList)) {
                    recipients = new ArrayList<>();
                    try {
                        JSONArray eventJson = new JSONArray(componentList);
                        if (eventJson.length() > 0) {
                            for (int i = 0; i < eventJson.length(); i++) {
                                recipients.add(ComponentName.unflattenFromString(
                                        eventJson.getString(i)));
                            }
                        }
                    } catch (JSONException ex) {
                        // unable to read event registration from string
                    }
                    componentsByEvent.put(eventName, recipients);
                }
            }
        }
    }

    /**
     * Clearing first removes events no longer in the map, then every event is stored again as an
     * encrypted JSON array. commit writes synchronously, and its result decides what
     * registerComponents returns.
     */
    private synchronized boolean saveEvents() {
        // Returns false without touching the file when the context is gone, because encryption
        // needs it.
        if (contextRef.get() == null) {
            FirebaseCrash.logcat(Log.ERROR, LOG_TAG, "Context is empty");
            return false;
        }

        final SharedPreferences.Editor editor = prefs.edit();

        editor.clear();
        {
            List<ComponentName> components = null;
            for (Map.Entry<String, List<ComponentName>> entry : componentsByEvent.entrySet()) {
                JSONArray componentListJson = new JSONArray();
                components = entry.getValue();
                for (ComponentName component : components) {
                    componentListJson.put(component.flattenToString());
                }
                editor.putString(entry.getKey(),
                                 CryptoUtil.encrypt(contextRef.get(), componentListJson.toString()));
            }
        }
        return editor.commit();
    }
}
