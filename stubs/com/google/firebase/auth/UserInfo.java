// Stand-in for the hosted sign-in service: one provider's profile of a user.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The SDK's UserInfo also has uid, photo, phone and email-verified getters.
 */
public interface UserInfo {

    @NonNull
    String getProviderId();

    @Nullable
    String getDisplayName();

    @Nullable
    String getEmail();
}
