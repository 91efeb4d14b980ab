/*
 * Returns string system properties by id through a platform class loaded by reflection, behind a
 * permission check. One shared instance holds the application context weakly and builds the
 * reflected objects once. getStringProperty returns an empty string whenever the class is absent,
 * the context is gone, the permission is missing or the call fails, so an empty result does not
 * tell these cases apart.
 */
package com.evdaro.ms.smf.internal.net;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reads system properties through the platform's SystemProperties class, loaded by reflection.
 */
public class SystemPropertyReader {
    private static final String TAG = "SMF-" + SystemPropertyReader.class.getSimpleName();
    private static SystemPropertyReader instance = null;

    /**
     * Held weakly so the shared instance does not keep the context alive; getInstance replaces it
     * once cleared.
     */
    private WeakReference<Context> contextRef;
    private Object systemProperties = null;
    private Object omaDm = null;

    private SystemPropertyReader(Context context) {
        contextRef = new WeakReference<Context>(context.getApplicationContext());
        // Each class is looked up and built through a Context constructor; any failure leaves its
        // field null instead of failing construction.
        try {
            Class<?> c = Class.forName("com.evdaro.internal.SystemProperties");
            Constructor constructor = c.getConstructor(new Class[] { Context.class });
            systemProperties = constructor.newInstance(new Object[] { contextRef.get() });
        } catch (Exception ignored) {
        }

        try {
            Class<?> c = Class.forName("com.evdaro.internal.OMADM");
            Constructor constructor = c.getConstructor(new Class[] { Context.class });
            omaDm = constructor.newInstance(new Object[] { contextRef.get() });
        } catch (Exception ignored) {
        }
    }

    public static SystemPropertyReader getInstance(Context context) {
        if (instance == null) {
            instance = new SystemPropertyReader(context.getApplicationContext());
        } else {
            // An existing instance keeps its reflected objects and only gets a fresh context
            // reference.
            if (instance.contextRef.get() == null)
                instance.contextRef = new WeakReference<Context>(context.getApplicationContext());
        }
        return instance;
    }

    public final String getStringProperty(int id) {
        if (systemProperties == null) return "";
        if (contextRef.get() == null) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "Context is empty");
            return "";
        }

        // The permission is checked on every call, so a grant or revoke takes effect without
        // rebuilding the instance.
        if (!SignatureVerifier.hasPermission(contextRef.get(), "com.evdaro.internal.permission.SYSTEMPROPERTIES"))
            return "";

        try {
            // Looked up on each call as getString(int); the id is boxed for invoke.
            Method method = systemProperties.getClass().getMethod("getString", new Class[] { int.class } );
            return (String) method.invoke(systemProperties, new Object[] { id });
        } catch (Exception ignored) {
        }
        return "";
    }
}
