// Stand-in for the hosted sign-in service: holds the current user in memory.
// Anonymous sign-in completes at once; no other sign-in is rebuilt.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    @NonNull
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in a new anonymous user, whose only provider entry is "firebase". */
    @NonNull
    public Task<AuthResult> signInAnonymously() {
        // Every call makes a new random uid and replaces any current user, and the task is already
        // complete. The SDK completes only after a server round trip, and it returns the anonymous
        // user already signed in rather than making a new one.
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString(),
                Collections.singletonList(new FirebaseUser.ProviderEntry("firebase", null, null)));
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Test only: signs in a user of another provider, with the "firebase" entry and that
     * provider's entry. Nothing in the app calls this.
     */
    @VisibleForTesting
    @NonNull
    public FirebaseUser signInWithProviderForTest(@NonNull String providerId, @Nullable String displayName,
                                                  @Nullable String email) {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString(), Arrays.asList(
                new FirebaseUser.ProviderEntry("firebase", null, null),
                new FirebaseUser.ProviderEntry(providerId, displayName, email)));
        currentUser = user;
        return user;
    }
}
