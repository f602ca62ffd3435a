// Stand-in for the hosted sign-in service: the result of a completed sign-in.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

/**
 * The SDK's AuthResult also offers the credential and additional user info.
 */
public interface AuthResult {

    @Nullable
    FirebaseUser getUser();
}
