/*
 * Checks the single ad that InterstitialAdManager holds: none before loading, one after
 * loadAdOnce, the same one after a second loadAdOnce, and a new one once it has been shown. The
 * held ad is read by reflection from the manager's static field.
 */
package jp.renronex.larappneo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.anime.InterstitialAdManager;

/**
 * The stand-in banner shows nothing and keeps no trace of loadAd, so only the interstitial has
 * something to observe: the ad the manager holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final InterstitialAdManager ads = InterstitialAdManager.INSTANCE;

    @Before
    public void freshSession() {
        // The manager is a JVM-wide object; other tests' screens may have loaded an ad already.
        ReflectionHelpers.setStaticField(InterstitialAdManager.class, "adRequested", false);
        // Clearing the held ad as well as the flag means the first assertion sees no ad at all.
        ReflectionHelpers.setStaticField(InterstitialAdManager.class, "interstitialAd", null);
    }

    @Test
    public void interstitialIsLoadedOnceAndReloadedAfterShowing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ads.showAd(activity);
        // Showing before any load leaves nothing held, so showAd does not load an ad when it has
        // none.
        assertNull(heldAd());

        ads.loadAdOnce(context);
        Object first = heldAd();
        assertNotNull(first);
        ads.loadAdOnce(context);
        // Because of the request flag the second call loads nothing, so the same ad stays held.
        assertSame(first, heldAd());

        ads.showAd(activity);
        assertNotNull(heldAd());
        // Showing the held ad replaces it with a newly loaded one.
        assertNotSame(first, heldAd());
    }

    private static Object heldAd() {
        return ReflectionHelpers.getStaticField(InterstitialAdManager.class, "interstitialAd");
    }
}
