/*
 * Subclasses FirebaseMessagingService without overriding anything, so its default handling
 * applies.
 */
package com.evdaro.ms.smf.internal.push;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FcmReceiveService extends FirebaseMessagingService {

    private static final String logTag = "SMF-" + FcmReceiveService.class.getSimpleName();

}
