// Stand-in for the push messaging service: topic subscription that completes at once.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    @NonNull
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Nothing is sent here, so the subscription is already complete. */
    @NonNull
    public Task<Void> subscribeToTopic(@NonNull String topic) {
        // The topic is ignored here and sent to no server.
        return Tasks.forResult(null);
    }
}
