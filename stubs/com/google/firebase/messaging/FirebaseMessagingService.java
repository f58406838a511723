// Stand-in for Firebase Cloud Messaging's service, which no registry here serves: a plain Service
// with the two callbacks that Firebase calls on the app's subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Firebase calls this with each push that reaches the app. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Firebase calls this when the registration token is generated or updated. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
