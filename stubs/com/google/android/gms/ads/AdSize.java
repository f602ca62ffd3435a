// Stand-in for the ad service: the banner size constant the app sets.
package com.google.android.gms.ads;

public class AdSize {

    /**
     * Only this one size exists in this stub.
     */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
