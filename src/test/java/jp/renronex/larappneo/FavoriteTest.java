/*
 * Tests the favorites screen, which lists the saved favorite ids as anime rows. `start()` saves
 * the ids and then waits for the toolbar title to end in the count suffix, which marks the list as
 * loaded. The sort menu reorders rows by title or by broadcast date. The recommend menu builds a
 * URL from the ids in the order shown. Ranking and favorite toggles in the rows are written to
 * their stores only on pause.
 */
package jp.renronex.larappneo;

import static jp.renronex.larappneo.Fixture.confirm;
import static jp.renronex.larappneo.Fixture.row;
import static jp.renronex.larappneo.Fixture.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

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

import app.anime.FavoritePrefs;
import app.anime.RankingPrefsStore;
import jp.renronex.larappneo.view.FavoriteActivity;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<FavoriteActivity> controller;
    private RecyclerView list;

    @Before
    public void masterData() {
        Fixture.loadMasterData();
    }

    /**
     * Favorites must be saved before `setup()`, because the screen reads them when it starts.
     */
    private void start(String... favorites) {
        new FavoritePrefs(app).saveFavoriteIds(new HashSet<>(Arrays.asList(favorites)));
        controller = Robolectric.buildActivity(FavoriteActivity.class).setup();
        list = controller.get().findViewById(R.id.animes);
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        Wait.until(() -> toolbar.getTitle().toString().endsWith("件)"));
    }

    private void sortBy(String label) {
        shadowOf(controller.get()).clickMenuItem(R.id.sort);
        Fixture.choose(label);
    }

    private Intent openRecommendation() {
        shadowOf(controller.get()).clickMenuItem(R.id.open_recommend_web);
        confirm();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void favoritesAreListedInEachSortOrderAndRecommended() {
        start("1", "4", "7", "11", "12");
        assertEquals("お気に入りリスト(5件)", ((Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle().toString());
        // The default order is title ascending, with the Latin-letter title first.
        assertEquals(Arrays.asList("IRON BAKERY 鋼鉄パン職人", "星屑ガーディアンズ", "星屑ロケット部", "春風ランナーズ", "月読みの図書館"), titles(list));

        sortBy("タイトル名順降順");
        assertEquals(Arrays.asList("月読みの図書館", "春風ランナーズ", "星屑ロケット部", "星屑ガーディアンズ", "IRON BAKERY 鋼鉄パン職人"), titles(list));
        // Anime of one cour share a date and keep title order in both date sorts.
        sortBy("放送時期古い順");
        // Ids 12 and 11 share cour 6, so they keep title order in both date sorts; only the cours
        // are reordered.
        assertEquals(Arrays.asList("星屑ロケット部", "IRON BAKERY 鋼鉄パン職人", "春風ランナーズ", "星屑ガーディアンズ", "月読みの図書館"), titles(list));
        sortBy("放送時期新しい順");
        assertEquals(Arrays.asList("星屑ガーディアンズ", "月読みの図書館", "春風ランナーズ", "IRON BAKERY 鋼鉄パン職人", "星屑ロケット部"), titles(list));

        Intent recommendation = openRecommendation();
        assertEquals(Intent.ACTION_VIEW, recommendation.getAction());
        // The ids follow the shown newest-first order: 12, 11, 7, 4, 1. The path segment before
        // them is percent-encoded.
        assertEquals("https://recommender.example/recommend/%E3%81%8A%E6%B0%97%E3%81%AB%E5%85%A5%E3%82%8A/12,11,7,4,1",
                recommendation.getDataString());
    }

    @Test
    public void rankingAndFavoriteTogglesAreSavedOnPause() {
        // The all-ranking starts as 7, 9, and only 7 is a favorite here.
        new RankingPrefsStore(app).saveAllRanking(Arrays.asList("7", "9"));
        start("1", "7");
        assertEquals(Arrays.asList("星屑ロケット部", "春風ランナーズ"), titles(list));
        // Row 0 is id 1 and row 1 is id 7. The taps add 1 and remove 7, so the saved ranking
        // becomes 9, then 1 at the end, and row 0's button turns to the delete label.
        row(list, 0).findViewById(R.id.addAllRanking).performClick();
        row(list, 1).findViewById(R.id.addAllRanking).performClick();
        assertEquals(app.getString(R.string.delete_ranking_button),
                ((TextView) row(list, 0).findViewById(R.id.addAllRanking)).getText().toString());
        // Turning off the favorite on row 1 leaves only "1" in the saved set.
        row(list, 1).findViewById(R.id.favorite_image).performClick();

        controller.pause();
        assertEquals(Arrays.asList("9", "1"), new RankingPrefsStore(app).loadAllRanking());
        assertEquals(Collections.singleton("1"), new FavoritePrefs(app).getFavoriteIds());
    }

    @Test
    public void noFavoritesGivesAMessageInsteadOfAUrl() {
        start();
        assertEquals(Collections.emptyList(), titles(list));

        // With no favorites, no browser intent is started, and the zero-favorites message is shown
        // instead.
        assertNull(openRecommendation());
        assertEquals("お気に入りが0件のためおすすめアニメメーカーで表示ができません。お気に入りを設定してください。",
                Fixture.message());
    }
}
