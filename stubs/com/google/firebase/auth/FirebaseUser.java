// Stand-in for the hosted sign-in service: a signed-in user and its provider entries.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * This stub has only uid and provider data, while the SDK's FirebaseUser also exposes isAnonymous,
 * email, display name and more.
 */
public class FirebaseUser {

    private final String uid;
    private final List<ProviderEntry> providerData;

    FirebaseUser(String uid, List<ProviderEntry> providerData) {
        this.uid = uid;
        this.providerData = providerData;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @NonNull
    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }

    /** One provider's profile of the user. */
    static class ProviderEntry implements UserInfo {

        private final String providerId;
        private final String displayName;
        private final String email;

        ProviderEntry(String providerId, String displayName, String email) {
            this.providerId = providerId;
            this.displayName = displayName;
            this.email = email;
        }

        @NonNull
        @Override
        public String getProviderId() {
            return providerId;
        }

        @Nullable
        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Nullable
        @Override
        public String getEmail() {
            return email;
        }
    }
}
