/*
 * The reveal is described by a nullable RevealInfo, and a scrim color and an overlay drawable are
 * set through the same interface. prepareReveal and releaseReveal are separate calls made around a
 * reveal.
 */
package app.widget;

import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

/**
 * A view that can be revealed by a growing circle.
 */
public interface RevealWidget {
    void prepareReveal();

    void releaseReveal();

    @ColorInt
    int getCircularRevealScrimColor();

    void setCircularRevealScrimColor(@ColorInt int color);

    @Nullable
    RevealInfo getRevealInfo();

    void setRevealInfo(@Nullable RevealInfo revealInfo);

    void setCircularRevealOverlayDrawable(@Nullable Drawable drawable);

    /**
     * Centre and radius of the reveal circle.
     */
    class RevealInfo {
        /**
         * Fields are public and mutable, so one RevealInfo can be changed in place, e.g. its
         * radius raised frame by frame.
         */
        public float centerX;
        public float centerY;
        public float radius;

        public RevealInfo(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }
    }
}
