/*
 * Drives SearchActivity over fixture master data by typing queries into its toolbar search view
 * and reading back the titles the result list shows. search() treats a query as done only when the
 * list gets a new adapter object, so each query must produce a fresh adapter. The tests cover
 * matching and opening a detail screen, the favorites checkbox that filters the current results in
 * place, and the ranking and favorite toggles that reach the preference stores only on pause.
 */
package jp.renronex.larappneo;

import static jp.renronex.larappneo.Fixture.row;
import static jp.renronex.larappneo.Fixture.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.anime.FavoritePrefs;
import app.anime.RankingPrefsStore;
import jp.renronex.larappneo.view.AnimeActivity;
import jp.renronex.larappneo.view.SearchActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The same application context the activity uses, so prefs saved through it before start() are
     * what the activity reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<SearchActivity> controller;
    private RecyclerView list;

    /**
     * Master data is loaded before every test; any prefs a test seeds must be written before
     * start(), because setup() runs the activity through create and resume.
     */
    @Before
    public void masterData() {
        Fixture.loadMasterData();
    }

    private void start() {
        controller = Robolectric.buildActivity(SearchActivity.class).setup();
        list = controller.get().findViewById(R.id.animes);
    }

    /** Submits the query in the toolbar's search view and returns the listed titles. */
    private List<String> search(String query) {
        Toolbar toolbar = controller.get().findViewById(R.id.tool_bar);
        // The search item exists only after the options menu is inflated, so the helper polls for
        // it rather than reading it at once.
        Wait.until(() -> toolbar.getMenu().findItem(R.id.search_menu_search_view) != null);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.search_menu_search_view).getActionView();
        // The wait below ends only when a different adapter instance is set, so a search that
        // refilled the old adapter would time out after 15 seconds.
        RecyclerView.Adapter<?> before = list.getAdapter();
        searchView.setQuery(query, true);
        Wait.until(() -> list.getAdapter() != before);
        return titles(list);
    }

    @Test
    public void titlesMatchingTheQueryAreListed() {
        start();
        assertEquals(Arrays.asList("星屑のカフェテリア", "星屑ガーディアンズ", "星屑ロケット部"), search("星屑"));
        // The query is lower case, yet both an upper-case and a mixed-case title match, so
        // matching ignores case.
        assertEquals(Arrays.asList("IRON BAKERY 鋼鉄パン職人", "Iron Garden 町内会"), search("iron"));

        row(list, 1).performClick();
        Intent detail = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(AnimeActivity.class.getName(), detail.getComponent().getClassName());
        // Row 1 of the "iron" results is the second title; the detail intent carries its id, 14,
        // as an int extra.
        assertEquals(14, detail.getIntExtra("id", 0));

        // A query with no match still sets a new adapter, just an empty one, so search() returns
        // an empty list rather than timing out.
        assertEquals(Collections.emptyList(), search("該当なし"));
    }

    @Test
    public void favoritesFilterHidesOthersUntilTheNextSearch() {
        new FavoritePrefs(app).saveFavoriteIds(new HashSet<>(Arrays.asList("12", "1", "6")));
        start();
        search("星屑");
        CheckBox filter = controller.get().findViewById(R.id.favorite_filter_check_box);
        // The checkbox filters the rows already shown without a new adapter, so the titles are
        // read directly instead of through search().
        filter.performClick();
        // Only results whose id is in the saved set remain, so two of the three earlier titles are
        // left.
        assertEquals(Arrays.asList("星屑ガーディアンズ", "星屑ロケット部"), titles(list));

        assertEquals(Arrays.asList("図書館ドラゴン", "月読みの図書館"), search("図書館"));
        // A new search lists every match again and leaves the favorites checkbox unchecked.
        assertFalse(filter.isChecked());
    }

    @Test
    public void rankingAndFavoriteTogglesAreSavedOnPause() {
        new RankingPrefsStore(app).saveAllRanking(Arrays.asList("3", "9"));
        new FavoritePrefs(app).saveFavoriteIds(new HashSet<>(Arrays.asList("1")));
        start();
        search("星屑");
        Button cafeteria = row(list, 0).findViewById(R.id.addAllRanking);
        Button guardians = row(list, 1).findViewById(R.id.addAllRanking);
        // The first row's id is in the seeded ranking, so its button offers removal; the second
        // row's id is not, so its button offers adding.
        assertEquals(app.getString(R.string.delete_ranking_button), cafeteria.getText().toString());
        assertEquals(app.getString(R.string.add_ranking_button), guardians.getText().toString());
        cafeteria.performClick();
        guardians.performClick();
        // Clicking toggles the row's ranking state and flips its label at once, before anything is
        // saved.
        assertEquals(app.getString(R.string.add_ranking_button), cafeteria.getText().toString());
        row(list, 2).findViewById(R.id.favorite_image).performClick();
        // Seeded favorites are {1}; toggling row 2 (id 1) off and row 1 (id 12) on leaves {12},
        // checked after the pause.
        row(list, 1).findViewById(R.id.favorite_image).performClick();

        controller.pause();
        // Trace: [3, 9], with 3 removed, gives [9]; adding 12 appends it, giving [9, 12]. Both
        // stores hold the old values until controller.pause() writes them.
        assertEquals(Arrays.asList("9", "12"), new RankingPrefsStore(app).loadAllRanking());
        assertEquals(Collections.singleton("12"), new FavoritePrefs(app).getFavoriteIds());
    }
}
