/*
 * Helpers that drive Robolectric's main looper in real time. until() idles the looper, checks the
 * condition, and then sleeps 10 ms, for at most 15 seconds, failing with an AssertionError on
 * timeout or on interrupt. settle() idles the same way for a fixed 300 ms and has no condition to
 * meet.
 */
package jp.renronex.larappneo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds; the app's loaders post back from worker threads. */
public final class Wait {
    /**
     * Only static helpers; never instantiated.
     */
    private Wait() {
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after an idle, so posts that are already queued run before
            // the first check.
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is tested after the condition, so a condition met on the final pass
            // still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the worker threads started so far finish and their posts run. */
    public static void settle() {
        // A fixed window rather than a condition, for checking that something does not happen
        // later.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
