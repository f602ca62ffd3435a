/*
 * Runs AllRankingActivity on the master data with a stored all-anime ranking and two favorites,
 * then checks what the list shows, the web ranking link it opens and what it saves back when
 * paused. Rows are read by position through Fixture, and each action that asks for confirmation is
 * accepted with Fixture.confirm before anything is checked.
 */
package jp.renronex.larappneo;

import static jp.renronex.larappneo.Fixture.confirm;
import static jp.renronex.larappneo.Fixture.row;
import static jp.renronex.larappneo.Fixture.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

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

import app.anime.FavoritePrefs;
import app.anime.RankingPrefsStore;
import jp.renronex.larappneo.view.AllRankingActivity;

@RunWith(RobolectricTestRunner.class)
public class AllRankingTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<AllRankingActivity> controller;
    private RecyclerView list;

    /** Stored order with an id no anime has any more; 7 and 1 are favorites. */
    @Before
    public void storedRanking() {
        Fixture.loadMasterData();
        new RankingPrefsStore(app).saveAllRanking(Arrays.asList("12", "3", "99", "7", "1"));
        new FavoritePrefs(app).saveFavoriteIds(new HashSet<>(Arrays.asList("7", "1")));
        controller = Robolectric.buildActivity(AllRankingActivity.class).setup();
        list = controller.get().findViewById(R.id.animes);
    }

    private List<String> ranks() {
        List<String> ranks = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ranks.add(((TextView) row(list, i).findViewById(R.id.ranking_number_text)).getText().toString());
        }
        return ranks;
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
    }

    @Test
    public void storedOrderIsShownAndSentAsRankingUrl() {
        // Four rows for five stored ids: id 99 has no anime and is left out, while the rest keep
        // their stored order of 12, 3, 7, 1.
        assertEquals(Arrays.asList("星屑ガーディアンズ", "星屑のカフェテリア", "春風ランナーズ", "星屑ロケット部"), titles(list));
        // Rank numbers follow row position, starting at 1.
        assertEquals(Arrays.asList("1", "2", "3", "4"), ranks());

        click(R.id.open_ranking_web);
        confirm();
        Intent ranking = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ranking.getAction());
        // The link ends with the shown ids joined by commas, so the missing id 99 is not sent.
        assertEquals("https://service.example/ranking/ALL%E3%82%A2%E3%83%8B%E3%83%A1%E3%83%A9%E3%83%B3%E3%82%AD%E3%83%B3%E3%82%B0/12,3,7,1",
                ranking.getDataString());

        controller.pause();
        // Pausing writes the cleaned order back, which drops 99 from storage as well.
        assertEquals(Arrays.asList("12", "3", "7", "1"), new RankingPrefsStore(app).loadAllRanking());
    }

    @Test
    public void deleteAndFavoritesUpAreSavedOnPause() {
        titles(list);
        // Row 1 is the second row, anime 3, and its delete button asks for confirmation with that
        // anime's title in the message.
        row(list, 1).findViewById(R.id.deleteAllRanking).performClick();
        assertEquals("ランキングから「星屑のカフェテリア」を削除しますか？",
                Fixture.message());
        confirm();
        assertEquals(Arrays.asList("星屑ガーディアンズ", "春風ランナーズ", "星屑ロケット部"), titles(list));
        // After the deletion the ranks are renumbered instead of keeping a gap.
        assertEquals(Arrays.asList("1", "2", "3"), ranks());

        click(R.id.sort_up_favo);
        confirm();
        // Favorites move to the top in their existing order: from 12, 7, 1 the favorites 7 and 1
        // go first and 12 follows.
        assertEquals(Arrays.asList("春風ランナーズ", "星屑ロケット部", "星屑ガーディアンズ"), titles(list));

        controller.pause();
        // Both the deletion and the new order reach storage once the activity pauses.
        assertEquals(Arrays.asList("7", "1", "12"), new RankingPrefsStore(app).loadAllRanking());
    }
}
