/*
 * Stateless static helpers used across screens: loading the banner ad, splitting lists into
 * chunks, converting dp to pixels, splitting "HH:mm" strings, and mapping a cour's start date to
 * its icon and its current-cour flag. The private constructor prevents instances, and no method
 * keeps any state between calls.
 */
package util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.renronex.larappneo.R;

/**
 * Small static helpers shared by the screens: the banner ad, list chunks, sizes, "HH:mm" times
 * and cour labels.
 */
public class AdLoader {

    /**
     * Size of the cour icon in dp, the same size the home screen's cour cards use.
     */
    private static final int COUR_ICON_DP = 50;

    private AdLoader() {
    }

    /**
     * Loads a banner into the AdView from the layout.
     */
    public static void loadAd(Activity activity, AdView adView) {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Splits the list into chunks of at most size elements, in order. For example, 5 elements
     * with size 2 give [a, b], [c, d], [e].
     */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> chunks = new ArrayList<>();
        // size must be at least 1, because with 0 the index never advances on a non-empty list. An
        // empty list yields no chunks.
        for (int i = 0; i < list.size(); i += size) {
            // Each chunk is copied out of the subList view, so it does not track later changes to
            // the source list.
            chunks.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return chunks;
    }

    public static int dpToPx(int dp) {
        // Uses the system display density. For example, at density 2.0, 50 dp gives 100 px, and at
        // 1.5, 25 dp gives 37.5, which rounds to 38.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Returns the hour field of an "HH:mm" time as written, e.g. "25:30" gives "25"; hours run to
     * 29, so the value is not wrapped.
     */
    public static String getHour(String time) {
        // A string without a colon comes back whole, and getMinute then throws
        // ArrayIndexOutOfBoundsException.
        return time.split(":")[0];
    }

    /**
     * Returns the minute field of an "HH:mm" time, e.g. "25:30" gives "30".
     */
    public static String getMinute(String time) {
        return time.split(":")[1];
    }

    /**
     * Same mapping as the home screen's season icon: only the first month of each quarter gets a
     * season, any other month the calendar.
     */
    public static int getCourImageResId(Date date) {
        // The month comes from formatting "MM" in the default time zone and parsing it, so "04"
        // gives 4, which selects spring.
        int month = Integer.parseInt(new SimpleDateFormat("MM", Locale.JAPAN).format(date));
        switch (month) {
            case 1:
                return R.drawable.winter;
            case 4:
                return R.drawable.spring;
            case 7:
                return R.drawable.summer;
            case 10:
                return R.drawable.autumn;
            default:
                return R.drawable.calendar;
        }
    }

    /**
     * True from the cour's start date up to three months after it, the home screen's "今期" rule.
     */
    public static boolean isCurrentCour(Date date) {
        Date now = new Date();
        Calendar threeMonthsLater = Calendar.getInstance();
        threeMonthsLater.setTime(date);
        threeMonthsLater.add(Calendar.MONTH, 3);
        // Both ends are inclusive. Calendar.add clamps the day of month, so a start late in a
        // month ends on the last day of the third month after it.
        return date.getTime() <= now.getTime() && now.getTime() <= threeMonthsLater.getTimeInMillis();
    }

    /**
     * Scales the decoded cour icon to the icon size, whatever the size of the drawable it came
     * from.
     */
    public static Bitmap processBitmap(Bitmap bitmap) {
        int size = dpToPx(COUR_ICON_DP);
        // For example, at density 3.0 the icon becomes a 150 px square. Aspect ratio is not kept,
        // and filtering smooths the scaling.
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    public static Spanned fromHtml(String html) {
        // Legacy mode separates block-level elements with two newlines.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}
