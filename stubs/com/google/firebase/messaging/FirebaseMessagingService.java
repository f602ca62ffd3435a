// Stand-in for the push messaging service: the base class of the app's message receiver.
// The host delivers a message by calling onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

/**
 * The SDK's class also has onNewToken and the other service callbacks, which this stub lacks.
 */
public class FirebaseMessagingService extends Service {

    /** Not bindable. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each delivered message; subclasses override it. */
    public void onMessageReceived(@NonNull RemoteMessage message) {
    }
}
