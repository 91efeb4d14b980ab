/*
 * Stand-in for Firebase Cloud Messaging's receiving service, which needs Google's servers and
 * Play services. The app's subclass adds nothing, and no message arrives here.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
