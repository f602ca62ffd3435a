package app.reveal;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import app.widget.RevealWidget;

/**
 * Implements the RevealWidget contract on a card; drawing and opacity come straight from the
 * parent card.
 */
public class CircularRevealCardView extends com.google.android.material.card.a_2 implements RevealWidget {
    @Override
    public void prepareReveal() {
        throw null;
    }

    @Override
    public void releaseReveal() {
        throw null;
    }

    @Override
    public void draw(Canvas canvas) {
        // Adds no reveal clipping or scrim; this is exactly the parent's draw.
        super.draw(canvas);
    }

    @Nullable
    public Drawable getCircularRevealOverlayDrawable() {
        throw null;
    }

    @Override
    public int getCircularRevealScrimColor() {
        throw null;
    }

    @Override
    @Nullable
    public RevealWidget.RevealInfo getRevealInfo() {
        throw null;
    }

    /**
     * Reported by the parent, whatever the reveal state.
     */
    @Override
    public boolean isOpaque() {
        return super.isOpaque();
    }

    @Override
    public void setCircularRevealOverlayDrawable(@Nullable Drawable drawable) {
        throw null;
    }

    @Override
    public void setCircularRevealScrimColor(@ColorInt int i) {
        throw null;
    }

    @Override
    public void setRevealInfo(@Nullable RevealWidget.RevealInfo revealInfo) {
        throw null;
    }
}
