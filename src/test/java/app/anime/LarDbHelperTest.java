/*
 * Checks LarDbHelper's SQLite reads against a small data set that fill() writes before each test:
 * three cours, five anime and three images. The reads under test join each anime to its cour, sort
 * by title or by cour time, match titles by substring, split long id lists into bound chunks, and
 * group anime by the days of an AnimeSchedule. The last test turns on StrictMode leak detection
 * around every read to prove that each one closes its cursor.
 */
package app.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.StrictMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.LarAnime;
import jp.renronex.larappneo.data.LarCours;
import jp.renronex.larappneo.data.LarImage;

@RunWith(RobolectricTestRunner.class)
public class LarDbHelperTest {

    private LarDbHelper db;

    @Before
    public void fill() {
        db = new LarDbHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase w = db.getWritableDatabase();
        // The insert methods take the open handle, so all three batches go through one connection,
        // which is closed once at the end.
        db.insertCours(w, Arrays.asList(cour(1, 100), cour(2, 300), cour(3, 200)));
        // Anime 12 points at a cour that does not exist; ids 999 and 1000 sit either side of a
        // 999-id chunk boundary.
        db.insertAnimes(w, Arrays.asList(anime(10, 1, "Bravo"), anime(11, 1, "Alpha"),
                anime(12, 9, "Charlie Alpha"), anime(999, 2, "Delta"), anime(1000, 2, "Echo")));
        // Anime 10 and 12 get no image row, and the search and schedule tests rely on that.
        db.insertImages(w, Arrays.asList(image(11, 1), image(999, 2), image(1000, 2)));
        w.close();
    }

    @Test
    public void animesJoinTheirCour() {
        // Title, cour name and television time come back on one object, so loadAnimeById joins the
        // anime row to cour 1's row (name cour1, time 100).
        LarAnime bravo = db.loadAnimeById("10");
        assertEquals("Bravo", bravo.getTitle());
        assertEquals("cour1", bravo.getCourName());
        assertEquals(100, bravo.getTelevisionTime());
        // Anime 12 exists but its cour 9 does not, and it reads as null just like the unknown id
        // 77, so the join drops an anime that has no cour.
        assertNull(db.loadAnimeById("12"));
        assertNull(db.loadAnimeById("77"));

        // Bravo was inserted before Alpha, so this order shows that a cour's anime are sorted by
        // title.
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(db.loadAnimesByCoursId("1")));
        // Cours come back by television time, highest first: 2 (300), then 3 (200), then 1 (100).
        assertEquals(Arrays.asList(2, 3, 1), courIds(db.getAllCours()));
    }

    @Test
    public void searchMatchesAnywhereSortedWithImages() {
        // "lph" sits inside both titles rather than at their start, so the match is on any
        // substring.
        List<LarAnime> found = db.searchAnimesByTitle("lph");
        // Charlie Alpha is found although its cour is missing, so search does not drop anime the
        // way loadAnimeById's join does.
        assertEquals(Arrays.asList("Alpha", "Charlie Alpha"), titles(found));
        assertEquals("s11", found.get(0).getImage().getSmall());
        assertEquals("l11", found.get(0).getImage().getLarge());
        // Anime 12 has no image row, yet getImage is not null: it is an image that carries only
        // the anime id 12, with its title and file names left null.
        LarImage none = found.get(1).getImage();
        assertEquals(12, none.getId());
        assertNull(none.getTitle());
        assertNull(none.getSmall());
    }

    @Test
    public void idListsLongerThanOneChunkAreQueriedWhole() {
        List<String> ids = new ArrayList<>();
        // More ids than SQLite binds in one statement, even where its limit is 32766 rather than 999.
        for (int i = 1; i <= 33000; i++) {
            ids.add(String.valueOf(i));
        }
        // Of ids 1 to 33000 only five anime exist, and anime 12 still drops out for its missing
        // cour; 999 and 1000 fall in different chunks yet both come back, sorted by title with the
        // rest.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Delta", "Echo"), titles(db.loadAnimesByIds(ids)));
        assertEquals(new HashSet<>(Arrays.asList(11, 999, 1000)), db.loadImagesByIds(ids).keySet());

        // Anime 10 and 1000 go on Monday and 11 on Friday; the Monday list comes back by title
        // (Bravo before Echo), not in the order the ids were added.
        AnimeSchedule schedule = new AnimeSchedule();
        schedule.addSchedule("1000", AnimeSchedule.Companion.getMONDAY_KEY());
        schedule.addSchedule("10", AnimeSchedule.Companion.getMONDAY_KEY());
        schedule.addSchedule("11", AnimeSchedule.Companion.getFRIDAY_KEY());
        assertEquals(Arrays.asList("Bravo", "Echo"), titles(db.getAnimesBySchedule(schedule).get("monday")));
        // A day with no anime maps to an empty list, not to null.
        assertTrue(db.getAnimesBySchedule(schedule).get("sunday").isEmpty());
        // Of the scheduled ids only 11 and 1000 have images, so anime 10 adds no key.
        assertEquals(new HashSet<>(Arrays.asList(11, 1000)), db.loadImagesBySchedule(schedule).keySet());

        // Cours, anime and images are all emptied, so every read afterwards finds nothing.
        db.clearAllTables();
        assertTrue(db.getAllCours().isEmpty());
        assertTrue(db.getAnimeIds().isEmpty());
        assertTrue(db.loadImagesByIds(ids).isEmpty());
    }

    @Test
    public void everyReadClosesItsCursor() throws InterruptedException {
        List<String> leaks = new ArrayList<>();
        // Collecting before the policy is set lets cursors that earlier code left unreachable be
        // finalized unwatched, so only the reads below are judged.
        collectGarbage();
        // Runnable::run reports each violation on the thread that finds it, and only its message
        // is kept, so a leak shows up as text in the failing assertion.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                .penaltyListener(Runnable::run, violation -> leaks.add(violation.getMessage())).build());
        try {
            AnimeSchedule schedule = new AnimeSchedule();
            schedule.addSchedule("11", AnimeSchedule.Companion.getMONDAY_KEY());
            db.loadAnimeById("10");
            db.searchAnimesByTitle("a");
            db.loadAnimesByCoursId("1");
            db.getAnimesBySchedule(schedule);
            db.getAnimeIds();
            db.getAllCours();
            db.loadImageById("11");
            db.loadImagesBySchedule(schedule);
            db.loadImagesByCoursId("1");
            // Collecting again while the policy is still on makes any cursor these reads left open
            // get finalized and reported.
            collectGarbage();
        } finally {
            // The lax policy is put back even when a read fails, so leak detection does not carry
            // into other tests.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
        assertEquals(new ArrayList<String>(), leaks);
    }

    /** A cursor left open is reported when the collector finalizes it. */
    private static void collectGarbage() throws InterruptedException {
        // System.gc is only a request, so three rounds, each with a short sleep, give the
        // finalizer thread time to run.
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
            Thread.sleep(20);
        }
    }

    private static LarCours cour(int id, long time) {
        LarCours cour = new LarCours();
        cour.setId(id);
        cour.setName("cour" + id);
        cour.setTelevisionTime(time);
        return cour;
    }

    private static LarAnime anime(int id, int cour, String title) {
        LarAnime anime = new LarAnime();
        anime.setId(id);
        anime.setCoursId(cour);
        anime.setTitle(title);
        anime.setOfficialWebTitle("web " + title);
        anime.setOfficialWebUrl("https://example.invalid/" + id);
        anime.setWikipediaTitle("wiki " + title);
        anime.setWikipediaUrl("https://wiki.example.invalid/" + id);
        return anime;
    }

    private static LarImage image(int id, int cour) {
        LarImage image = new LarImage();
        image.setId(id);
        image.setCoursId(cour);
        image.setTitle("image" + id);
        image.setLink("link" + id);
        // The file names s<id> and l<id> are what the search test expects back for image 11.
        image.setSmall("s" + id);
        image.setMedium("m" + id);
        image.setLarge("l" + id);
        return image;
    }

    private static List<String> titles(List<LarAnime> animes) {
        List<String> titles = new ArrayList<>();
        for (LarAnime anime : animes) {
            titles.add(anime.getTitle());
        }
        return titles;
    }

    private static List<Integer> courIds(List<LarCours> cours) {
        List<Integer> ids = new ArrayList<>();
        for (LarCours cour : cours) {
            ids.add(cour.getId());
        }
        return ids;
    }
}
