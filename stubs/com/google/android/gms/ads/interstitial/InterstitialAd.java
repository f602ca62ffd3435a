// Stand-in for the ad service: a full-screen ad that shows nothing but reports being shown.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {

    private FullScreenContentCallback fullScreenContentCallback;

    private InterstitialAd() {
    }

    /** Hands a new ad to onAdLoaded before returning. */
    public static void load(@NonNull Context context, @NonNull String adUnitId, @NonNull AdRequest request,
                            @NonNull InterstitialAdLoadCallback callback) {
        // This stub always succeeds, with no network, before load returns. The SDK fetches the ad
        // asynchronously and may call onAdFailedToLoad instead.
        callback.onAdLoaded(new InterstitialAd());
    }

    /** Shows nothing; reports onAdShowedFullScreenContent to the callback. */
    public void show(@NonNull Activity activity) {
        // onAdDismissedFullScreenContent is never called here, though the SDK calls it when the
        // user closes the ad. Code that waits for dismissal therefore never moves on.
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdShowedFullScreenContent();
        }
    }

    @Nullable
    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(@Nullable FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }
}
