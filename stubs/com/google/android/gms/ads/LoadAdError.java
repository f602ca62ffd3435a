// Stand-in for the ad service: the error reported when an ad fails to load.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/**
 * Unlike the SDK, where LoadAdError extends AdError, this class stands alone and holds only a
 * message.
 */
public class LoadAdError {

    private final String message;

    LoadAdError(@NonNull String message) {
        this.message = message;
    }

    @NonNull
    public String getMessage() {
        return message;
    }
}
