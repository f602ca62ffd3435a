// Stand-in for the ad service: callbacks of a full-screen ad; each does nothing unless overridden.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/**
 * The SDK's callback also has onAdClicked and onAdImpression, which this stub lacks.
 */
public abstract class FullScreenContentCallback {

    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
