package com.evdaro.ms.smf;

import android.content.Context;

/**
 * @exclude
 * @hide
 */
@SuppressWarnings("UnusedDeclaration")
abstract class SmfClientBase {
    private static final String TAG = "SMF-" + SmfClientBase.class.getSimpleName();

    // the service connector that this class will interact with
    final CarrierServiceConnector client;

    SmfClientBase(Context context) {
        // Built from the application context, so this base never keeps the caller's Activity
        // alive.
        client = CarrierServiceConnector.getInstance(context.getApplicationContext());
    }
}
