// Stand-in for the ad service: initialization, which completes at once.
package com.google.android.gms.ads;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    /** Calls the listener once, before returning. */
    public static void initialize(@NonNull Context context, @NonNull OnInitializationCompleteListener listener) {
        // The SDK calls the listener later, after initialize has returned, while this stub runs it
        // inside the call.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
