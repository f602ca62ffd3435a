/*
 * Drives CircularRevealCardView through its RevealWidget interface: each setter for reveal info,
 * scrim color or overlay drawable must invalidate the view, and the card must draw both while a
 * reveal is set and after it is cleared. The card is measured and laid out at 100 by 80 on an
 * AppTheme context and drawn into a bitmap canvas of the same size.
 */
package app.reveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.widget.RevealWidget;
import jp.renronex.larappneo.R;

@RunWith(RobolectricTestRunner.class)
public class CircularRevealCardViewTest {

    @Test
    public void revealKeepsItsStateAndRedrawsOnEachChange() {
        CircularRevealCardView card = new CircularRevealCardView(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        card.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        card.layout(0, 0, 100, 80);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888));

        RevealWidget widget = card;
        RevealWidget.RevealInfo info = new RevealWidget.RevealInfo(50f, 40f, 10f);
        // The invalidation flag is cleared before each setter, so every check sees only that
        // setter's redraw request.
        shadowOf(card).clearWasInvalidated();
        widget.setRevealInfo(info);
        assertTrue(shadowOf(card).wasInvalidated());
        widget.prepareReveal();
        // prepareReveal keeps the very RevealInfo instance that was set.
        assertSame(info, widget.getRevealInfo());

        shadowOf(card).clearWasInvalidated();
        widget.setCircularRevealScrimColor(Color.argb(128, 0, 0, 0));
        assertTrue(shadowOf(card).wasInvalidated());
        assertEquals(Color.argb(128, 0, 0, 0), widget.getCircularRevealScrimColor());
        ColorDrawable overlay = new ColorDrawable(Color.RED);
        shadowOf(card).clearWasInvalidated();
        widget.setCircularRevealOverlayDrawable(overlay);
        assertTrue(shadowOf(card).wasInvalidated());
        assertSame(overlay, card.getCircularRevealOverlayDrawable());
        // Drawing with a reveal circle centred at (50, 40) with radius 10, plus a half-transparent
        // scrim and an overlay, must not throw.
        card.draw(canvas);

        // After the reveal is released and its info cleared, the card reports no reveal and still
        // draws.
        widget.releaseReveal();
        widget.setRevealInfo(null);
        widget.prepareReveal();
        assertNull(widget.getRevealInfo());
        card.draw(canvas);
    }
}
