/*
 * Material card view that stores the state a circular reveal animation needs: the reveal circle, a
 * scrim color and an overlay drawable. Each setter invalidates the view so that it redraws.
 * prepareReveal turns the current circle into a clip Path, and releaseReveal drops it. A later
 * setRevealInfo leaves an existing path unchanged until prepareReveal runs again.
 */
package app.reveal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import app.widget.RevealWidget;

public class CircularRevealCardView extends com.google.android.material.card.MaterialCardView implements RevealWidget {
    /**
     * Center and radius of the reveal circle; null means no circle, and then prepareReveal builds
     * an empty path.
     */
    @Nullable
    private RevealWidget.RevealInfo revealInfo;
    @ColorInt
    private int scrimColor;
    @Nullable
    private Drawable overlayDrawable;
    // Clip of the reveal circle, built by prepareReveal and dropped by releaseReveal.
    @Nullable
    private Path revealPath;

    public CircularRevealCardView(Context context) {
        super(context);
    }

    public CircularRevealCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularRevealCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void prepareReveal() {
        revealPath = new Path();
        if (revealInfo != null) {
            revealPath.addCircle(revealInfo.centerX, revealInfo.centerY, revealInfo.radius, Path.Direction.CW);
        }
    }

    @Override
    public void releaseReveal() {
        // Only clears the path; revealInfo, the scrim and the overlay keep their values.
        revealPath = null;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Nullable
    public Drawable getCircularRevealOverlayDrawable() {
        return overlayDrawable;
    }

    @Override
    public int getCircularRevealScrimColor() {
        return scrimColor;
    }

    @Override
    @Nullable
    public RevealWidget.RevealInfo getRevealInfo() {
        return revealInfo;
    }

    @Override
    public boolean isOpaque() {
        return super.isOpaque();
    }

    @Override
    public void setCircularRevealOverlayDrawable(@Nullable Drawable drawable) {
        overlayDrawable = drawable;
        invalidate();
    }

    @Override
    public void setCircularRevealScrimColor(@ColorInt int color) {
        scrimColor = color;
        invalidate();
    }

    @Override
    public void setRevealInfo(@Nullable RevealWidget.RevealInfo revealInfo) {
        this.revealInfo = revealInfo;
        invalidate();
    }
}
