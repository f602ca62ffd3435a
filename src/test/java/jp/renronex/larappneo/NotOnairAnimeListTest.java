/*
 * Checks the list of current-cour anime that a chosen schedule does not carry, reached as the user
 * reaches it. The schedule screen's button starts the list, and the intent it started, with its
 * extras, opens the list screen. Each schedule type gives its own action-bar title and its own
 * three titles in list order.
 */
package jp.renronex.larappneo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import jp.renronex.larappneo.view.NotOnairAnimeListActivity;
import jp.renronex.larappneo.view.StaticAnimeScheduleActivity;

@RunWith(RobolectricTestRunner.class)
public class NotOnairAnimeListTest {

    @Test
    public void listsTheCurrentCourWithoutTheAnimeInTheChosenSchedule() {
        Fixture.loadMasterData();
        // Current cour 6 holds 11 to 16; schedule/tv has 10 to 13, schedule/d 10, 11, 12 and 14.
        assertNotOnair("TV", "TVで放送しないアニメ", Arrays.asList("Iron Garden 町内会", "からくり時計塔", "雲上郵便局"));
        assertNotOnair("D", "dアニメストアで放送しないアニメ", Arrays.asList("からくり時計塔", "紅葉谷の探偵", "雲上郵便局"));
    }

    private static void assertNotOnair(String type, String title, List<String> titles) {
        // The type extra picks the schedule; "TV" and "D" are the two values used here.
        Intent schedule = new Intent(RuntimeEnvironment.getApplication(), StaticAnimeScheduleActivity.class).putExtra("type", type);
        StaticAnimeScheduleActivity scheduleScreen = Robolectric.buildActivity(StaticAnimeScheduleActivity.class, schedule).setup().get();
        scheduleScreen.findViewById(R.id.not_onair_button).performClick();
        // The shadow returns the intent that the click started, so the extras come from the
        // schedule screen itself.
        Intent intent = shadowOf(scheduleScreen).getNextStartedActivity();
        assertEquals(NotOnairAnimeListActivity.class.getName(), intent.getComponent().getClassName());

        AppCompatActivity activity = Robolectric.buildActivity(NotOnairAnimeListActivity.class, intent).setup().get();
        assertEquals(title, activity.getSupportActionBar().getTitle());
        // Order counts, because texts() returns the titles in adapter order.
        assertEquals(titles, Fixture.texts(activity.findViewById(R.id.recycler_view), R.id.title_text));
    }
}
