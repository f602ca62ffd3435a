// Stand-in for the ad service: a banner view that stays empty. No ads, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/** A FrameLayout without children, so it measures to nothing unless the layout sizes it. */
public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;

    public AdView(@NonNull Context context) {
        super(context);
    }

    public AdView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * This stub lets the size be set any number of times, while the SDK's AdView throws
     * IllegalStateException once a size is set; its loadAd also throws unless size and unit id are
     * set, and this one checks neither.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Shows nothing. */
    public void loadAd(@NonNull AdRequest request) {
    }
}
