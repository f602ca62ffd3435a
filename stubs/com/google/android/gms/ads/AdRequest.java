// Stand-in for the ad service: an ad request, built by its Builder.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class AdRequest {

    private AdRequest() {
    }

    /**
     * This Builder takes no options, unlike the SDK's.
     */
    public static class Builder {

        @NonNull
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
