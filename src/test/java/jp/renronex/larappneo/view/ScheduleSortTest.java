/*
 * Checks StaticAnimeScheduleActivity.sortAnimeListsByTime, which reorders every day's list in the
 * map by the time stored for each id.
 */
package jp.renronex.larappneo.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.renronex.larappneo.data.AnimeTime;
import jp.renronex.larappneo.data.LarAnime;

@RunWith(RobolectricTestRunner.class)
public class ScheduleSortTest {

    /**
     * Every day of the server schedule is sorted (the sample tree has one anime a day, so the
     * screen test cannot see it): late-night hours run past 24, an unset time counts as 00:00 and
     * equal times keep their order.
     */
    @Test
    public void serverScheduleSortsEachDayByTime() {
        AnimeTime time = new AnimeTime();
        time.addTime("1", "25:10");
        time.addTime("2", "09:30");
        time.addTime("4", "09:30");
        HashMap<String, List<LarAnime>> server = new HashMap<>();
        server.put("monday", animes(1, 4, 2, 3));
        server.put("friday", animes(1, 2));
        // get() without setup() builds the activity without running its lifecycle, which is enough
        // to call the sort; the map's lists are sorted in place.
        Robolectric.buildActivity(StaticAnimeScheduleActivity.class).get().sortAnimeListsByTime(server, time);
        // Trace for monday [1, 4, 2, 3]: 3 has no time, so it counts as 00:00 and comes first; 4
        // and 2 share 09:30 and keep their order; 1 at 25:10 ends last.
        assertEquals(Arrays.asList(3, 4, 2, 1), ids(server.get("monday")));
        // Friday is sorted too: 2 at 09:30 comes before 1 at 25:10.
        assertEquals(Arrays.asList(2, 1), ids(server.get("friday")));
    }

    private static List<LarAnime> animes(int... ids) {
        List<LarAnime> animes = new ArrayList<>();
        for (int id : ids) {
            LarAnime anime = new LarAnime();
            anime.setId(id);
            animes.add(anime);
        }
        return animes;
    }

    private static List<Integer> ids(List<LarAnime> animes) {
        List<Integer> ids = new ArrayList<>();
        for (LarAnime anime : animes) {
            ids.add(anime.getId());
        }
        return ids;
    }
}
