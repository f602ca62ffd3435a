/*
 * Drives StaticAnimeScheduleActivity for the type extras "TV" and "D" over fixture master data.
 * The list has a heading row for each weekday and one for the irregular slot, each followed by its
 * titles or a single placeholder row. The toolbar search and the favorites-only checkbox hide
 * cards without removing rows. The add button copies an entry and its time into MY schedule, which
 * is saved on pause. The not-on-air button opens NotOnairAnimeListActivity with the same type.
 * labels() reads rows in order, either all labels or only the titles of visible cards.
 */
package jp.renronex.larappneo;

import static jp.renronex.larappneo.Fixture.label;
import static jp.renronex.larappneo.Fixture.rowOf;
import static jp.renronex.larappneo.Fixture.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.anime.FavoritePrefs;
import app.anime.ScheduleStore;
import app.anime.TimeStore;
import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.AnimeTime;
import jp.renronex.larappneo.view.NotOnairAnimeListActivity;
import jp.renronex.larappneo.view.StaticAnimeScheduleActivity;

@RunWith(RobolectricTestRunner.class)
public class StaticAnimeScheduleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<StaticAnimeScheduleActivity> controller;

    @Before
    public void masterData() {
        Fixture.loadMasterData();
    }

    @Test
    public void tvScheduleFiltersCopiesToMyScheduleAndOpensNotOnAir() {
        // Favorite ids 12 and 10 decide which cards stay visible once the favorites-only checkbox
        // is on.
        new FavoritePrefs(context).saveFavoriteIds(new HashSet<>(Arrays.asList("12", "10")));
        // An entry already in MY schedule must survive the copies.
        AnimeSchedule mine = new AnimeSchedule();
        // Id 5 on monday at 20:00 must still be in both saved stores after the copies.
        mine.addSchedule("5", "monday");
        AnimeTime mineTime = new AnimeTime();
        mineTime.addTime("5", "20:00");
        new ScheduleStore(context).saveSchedule(mine);
        new TimeStore(context).saveTime(mineTime);
        StaticAnimeScheduleActivity activity = start("TV");

        assertEquals("TV番組表", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Each heading is followed by that day's titles, or by the placeholder row when none airs
        // on that day.
        assertEquals(Arrays.asList("月曜日", "アニメはありません", "火曜日", "月読みの図書館", "水曜日", "紅葉谷の探偵",
                "木曜日", "港町ミステリー倶楽部", "金曜日", "アニメはありません", "土曜日", "星屑ガーディアンズ",
                "日曜日", "アニメはありません", "不定期", "アニメはありません"), labels(false));
        View moon = rowOf(activity, "月読みの図書館");
        assertEquals("10/7~", text(moon, R.id.dayText));
        assertEquals("火曜", text(moon, R.id.scheduleText));
        // A row shows a start-date text, a weekday label and its time, here 25:05, past 24.
        assertEquals("25:05", text(moon, R.id.timeText));

        SearchView search = searchView(activity);
        search.setQuery("の", true);
        // A submitted query hides every card whose title lacks the text, here leaving two.
        assertEquals(Arrays.asList("月読みの図書館", "紅葉谷の探偵"), labels(true));
        // Clearing the text without submitting is enough to drop the text filter; otherwise the
        // favorites check below would also keep the query's filter.
        search.setQuery("", false);
        activity.findViewById(R.id.favorite_only_check).performClick();
        assertEquals(Arrays.asList("港町ミステリー倶楽部", "星屑ガーディアンズ"), labels(true));

        // Copy three, then take one back out.
        for (String title : new String[] {"月読みの図書館", "紅葉谷の探偵", "星屑ガーディアンズ", "星屑ガーディアンズ"}) {
            rowOf(activity, title).findViewById(R.id.addMySchedule).performClick();
        }
        assertEquals("MY番組表から削除", ((Button) rowOf(activity, "月読みの図書館").findViewById(R.id.addMySchedule)).getText());
        // Guardians was clicked twice, so it was added and then taken out, and its button offers
        // adding again.
        assertEquals("MY番組表に追加", ((Button) rowOf(activity, "星屑ガーディアンズ").findViewById(R.id.addMySchedule)).getText());
        // The copies are written to the stores only on pause.
        controller.pause();
        Map<String, List<String>> saved = new ScheduleStore(context).loadSchedule().getSchedule();
        assertEquals(Arrays.asList("5"), saved.get("monday"));
        // Trace: the two remaining copies land under their weekday keys, 11 on tuesday and 13 on
        // wednesday, alongside the seeded 5 on monday.
        assertEquals(Arrays.asList("11"), saved.get("tuesday"));
        assertEquals(Arrays.asList("13"), saved.get("wednesday"));
        // Guardians was added and then removed, so saturday is present but empty.
        assertEquals(Arrays.asList(), saved.get("saturday"));
        Map<String, String> times = new TimeStore(context).loadTime().getTimeMap();
        // Copied entries bring their times; the removed entry leaves no time behind.
        assertEquals(Map.of("5", "20:00", "11", "25:05", "13", "22:00"), times);

        activity.findViewById(R.id.not_onair_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotOnairAnimeListActivity.class.getName(), next.getComponent().getClassName());
        // The not-on-air screen gets the same type this screen was started with.
        assertEquals("TV", next.getStringExtra("type"));
    }

    @Test
    public void dAnimeStoreScheduleWithOccasionalAnimeAndCaseFreeSearch() {
        StaticAnimeScheduleActivity activity = start("D");

        assertEquals("dアニメストア番組表", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("月曜日", "月読みの図書館", "火曜日", "アニメはありません", "水曜日", "アニメはありません",
                "木曜日", "アニメはありません", "金曜日", "星屑ガーディアンズ", "土曜日", "アニメはありません",
                "日曜日", "港町ミステリー倶楽部", "不定期", "Iron Garden 町内会"), labels(false));
        // An irregular entry's weekday label reads the same as its heading.
        assertEquals("不定期", text(rowOf(activity, "Iron Garden 町内会"), R.id.scheduleText));

        searchView(activity).setQuery("IRON", true);
        // An upper-case query matches a mixed-case title, so this search ignores case.
        assertEquals(Arrays.asList("Iron Garden 町内会"), labels(true));

        activity.findViewById(R.id.not_onair_button).performClick();
        // The not-on-air button's label depends on the type.
        assertEquals("dアニメストアで放送しないアニメ", ((Button) activity.findViewById(R.id.not_onair_button)).getText());
        assertEquals("D", shadowOf(activity).getNextStartedActivity().getStringExtra("type"));
    }

    private StaticAnimeScheduleActivity start(String type) {
        Intent intent = new Intent(context, StaticAnimeScheduleActivity.class).putExtra("type", type);
        // setup() runs the activity through resume with the type carried in the intent's "type"
        // extra.
        controller = Robolectric.buildActivity(StaticAnimeScheduleActivity.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // Rows are filled from another thread, so the test waits until an adapter is set before it
        // reads them.
        Wait.until(() -> list.getAdapter() != null);
        return controller.get();
    }

    private static SearchView searchView(StaticAnimeScheduleActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.static_schedule_menu_search_view).getActionView();
    }

    /** The labels of every row, or only the titles of the cards left shown. */
    private List<String> labels(boolean shownTitlesOnly) {
        List<String> labels = new ArrayList<>();
        for (View row : rows(controller.get())) {
            View card = row.findViewById(R.id.schedule_card_view);
            // Since && binds tighter than ||, in titles-only mode a row with no schedule card is
            // skipped, as is a card hidden by a filter.
            if (!shownTitlesOnly || card != null && card.getVisibility() == View.VISIBLE) {
                labels.add(label(row));
            }
        }
        return labels;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
