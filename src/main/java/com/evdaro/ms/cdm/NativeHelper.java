/*
 * Loads the native library cdm at class load; getString runs there.
 */
package com.evdaro.ms.cdm;

import android.content.Context;

public class NativeHelper {


    static {
        System.loadLibrary("cdm");
    }

    public static native String getString(Context context, int key);

}
