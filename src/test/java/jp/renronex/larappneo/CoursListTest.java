/*
 * Checks that the cour list shows every cour, newest first, with its name and start month, and
 * that tapping a row opens the anime list for that cour with String "id" and "name" extras.
 */
package jp.renronex.larappneo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.renronex.larappneo.view.AnimeListActivity;
import jp.renronex.larappneo.view.CoursListActivity;

@RunWith(RobolectricTestRunner.class)
public class CoursListTest {

    @Test
    public void listsEveryCourNewestFirstAndTapOpensItsAnimeList() {
        // Master data must be loaded before setup, because the list is built from it.
        Fixture.loadMasterData();
        CoursListActivity activity = Robolectric.buildActivity(CoursListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.cours_list);

        assertEquals(Arrays.asList("2026年秋アニメ", "2026年夏アニメ", "2026年春アニメ", "2026年冬アニメ", "2025年秋アニメ", "2025年夏アニメ"),
                Fixture.texts(list, R.id.cours_name_text));
        assertEquals(Arrays.asList("2026年10月", "2026年07月", "2026年04月", "2026年01月", "2025年10月", "2025年07月"),
                Fixture.texts(list, R.id.cours_time_text));

        // The extras are Strings, as AnimeListActivity reads them.
        for (int position : new int[] {1, 5}) {
            Fixture.row(list, position).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(AnimeListActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(position == 1 ? "5" : "1", intent.getStringExtra("id"));
            assertEquals(position == 1 ? "2026年夏アニメ" : "2025年夏アニメ", intent.getStringExtra("name"));
        }
    }
}
