/*
 * Opens the list of a cour's anime that are not new, for three cours. It checks the action-bar
 * title, made from the cour name, and the titles in list order. Cour 1 has none, so its list is
 * empty and the not-found text must be shown.
 */
package jp.renronex.larappneo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.renronex.larappneo.view.OtherThanNewAnimeListActivity;

@RunWith(RobolectricTestRunner.class)
public class OtherThanNewAnimeListTest {

    @Test
    public void listsTheCoursOtherThanNewAnimeAndNotFoundForACourWithoutAny() {
        Fixture.loadMasterData();
        // otherThanNew/cour_6 names anime 3, 5 and 10, cour_5 anime 1 and 7; cour 1 has no node.
        assertListed("6", "2026年秋アニメ", Arrays.asList("星屑のカフェテリア", "港町ミステリー倶楽部", "雪原のメロディ"));
        assertListed("5", "2026年夏アニメ", Arrays.asList("星屑ロケット部", "春風ランナーズ"));
        View notFound = assertListed("1", "2025年夏アニメ", Collections.emptyList());
        assertEquals(View.VISIBLE, notFound.getVisibility());
    }

    /**
     * Returns the not-found view so the empty case can check that it is visible; for cours that
     * have anime its visibility is not checked.
     */
    private static View assertListed(String id, String name, List<String> titles) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherThanNewAnimeListActivity.class)
                .putExtra("id", id).putExtra("name", name);
        AppCompatActivity activity = Robolectric.buildActivity(OtherThanNewAnimeListActivity.class, intent).setup().get();
        // The title is the name extra followed by a fixed suffix, so the name passed in must be
        // the text the screen shows.
        assertEquals(name + "の新規以外のアニメ", activity.getSupportActionBar().getTitle());
        assertEquals(titles, Fixture.texts(activity.findViewById(R.id.anime_list), R.id.title_text));
        return activity.findViewById(R.id.not_found_text_view);
    }
}
