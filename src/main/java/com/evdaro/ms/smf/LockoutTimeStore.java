/*
 * Keeps one lockout instant in PreferenceStore as a yyyyMMddHHmm string, so seconds and
 * milliseconds are lost when it is saved. The instance is a lazily created process-wide singleton
 * built from the first context passed in.
 */
package com.evdaro.ms.smf;

import android.content.Context;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LockoutTimeStore {

    private static LockoutTimeStore instance;
    private final PreferenceStore prefs;

    private LockoutTimeStore(Context context) {
        prefs = PreferenceStore.getInstance(context);
    }

    public static LockoutTimeStore getInstance(Context context) {
        if(instance == null) {
            instance = new LockoutTimeStore(context);
        }
        return instance;
    }

    public Date getLockoutTime() {
        if(prefs.getUnlockTime() == null) {
            return null;
        }

        // Both read and write use the default time zone, so the stored text round-trips only while
        // that zone stays the same.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        Date date = null;
        try {
            // If the stored text cannot be parsed, date stays null, so callers see the same result
            // as when no lockout is set.
            date = sdf.parse(prefs.getUnlockTime());
        } catch (ParseException e) {
        }
        return date;
    }

    public void setLockoutTime(Date date) {
        if(null == date) {
            prefs.setUnlockTime(null);
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        prefs.setUnlockTime(sdf.format(date));
    }

    public void clear() {
        // once the values are cleared, remove the lockout preferences file as well
        if(prefs.lockoutPrefs.edit().clear().commit()) {
            // The file is deleted only after the commit succeeds. The path is the shared_prefs
            // folder under the app's data directory.
            String path = prefs.context.getFilesDir().getParentFile().getAbsolutePath() + File.separator + "shared_prefs"
                    + File.separator + "lockout.xml";
            new File(path).delete();
        }
    }
}
