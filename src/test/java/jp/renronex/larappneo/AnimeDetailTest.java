/*
 * Opens AnimeActivity for single anime of the master data and checks the details it shows, the
 * edits that can be made to memo, broadcast day, time and favorite, and the intents its rows
 * start. Each edit goes through the same dialogs a user sees: Fixture finds views inside the open
 * dialog, choose picks a listed option, and confirm accepts. The edits are checked on screen
 * first, then in MemoStore, ScheduleStore, TimeStore and FavoritePrefs after the activity is
 * paused.
 */
package jp.renronex.larappneo;

import static jp.renronex.larappneo.Fixture.choose;
import static jp.renronex.larappneo.Fixture.confirm;
import static jp.renronex.larappneo.Fixture.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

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
import app.anime.MemoStore;
import app.anime.ScheduleStore;
import app.anime.TimeStore;
import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.AnimeScheduleType;
import jp.renronex.larappneo.data.AnimeTime;
import jp.renronex.larappneo.view.AnimeActivity;
import jp.renronex.larappneo.view.AnimeListActivity;

@RunWith(RobolectricTestRunner.class)
public class AnimeDetailTest {

    @Before
    public void masterData() {
        Fixture.loadMasterData();
    }

    private static ActivityController<AnimeActivity> open(int id) {
        // The anime id goes in as an int extra, while the cour row later passes its cour id on as
        // a string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnimeActivity.class).putExtra("id", id);
        ActivityController<AnimeActivity> controller = Robolectric.buildActivity(AnimeActivity.class, intent).setup();
        // The details are filled in after setup, so the test waits until the title text is
        // non-empty before it reads any view.
        Wait.until(() -> text(controller.get(), R.id.anime_title_text).length() > 0);
        return controller;
    }

    private static String text(AnimeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(AnimeActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void showsAnimeWithCourLinksAndMemo() {
        // The memo is saved before the screen opens, so the text shown must come from MemoStore.
        new MemoStore(RuntimeEnvironment.getApplication()).saveMemo(13, "犯人は庭師");

        AnimeActivity detective = open(13).get();
        assertEquals("紅葉谷の探偵", text(detective, R.id.anime_title_text));
        // Only the start of the cour text is checked, and it has to begin with the cour's name.
        assertTrue(text(detective, R.id.cours_text).startsWith("2026年秋アニメ"));
        assertEquals("2026年10月", text(detective, R.id.cours_time));
        // Anime 13 shows the encyclopedia row but not the official site row, and anime 4 below is
        // the reverse, so each link row is shown or hidden per anime.
        assertEquals(View.GONE, visibility(detective, R.id.official_web));
        assertEquals(View.VISIBLE, visibility(detective, R.id.wikipedia));
        assertEquals("紅葉谷の探偵 - 百科事典", text(detective, R.id.Wikipedia_title_text));
        assertEquals("犯人は庭師", text(detective, R.id.memoText));

        AnimeActivity bakery = open(4).get();
        assertEquals("IRON BAKERY 鋼鉄パン職人", text(bakery, R.id.anime_title_text));
        assertTrue(text(bakery, R.id.cours_text).startsWith("2025年秋アニメ"));
        assertEquals("2025年10月", text(bakery, R.id.cours_time));
        assertEquals(View.VISIBLE, visibility(bakery, R.id.official_web));
        assertEquals("TVアニメ「IRON BAKERY 鋼鉄パン職人」公式サイト", text(bakery, R.id.official_web_title_text));
        assertEquals(View.GONE, visibility(bakery, R.id.wikipedia));
        // With no saved memo, the memo row shows the memo_notext placeholder.
        assertEquals(bakery.getString(R.string.memo_notext), text(bakery, R.id.memoText));
    }

    @Test
    public void memoDayTimeAndFavoriteAreSaved() {
        ActivityController<AnimeActivity> controller = open(12);
        AnimeActivity activity = controller.get();

        activity.findViewById(R.id.memo_layout).performClick();
        // The memo dialog's first EditText takes the new text, and confirm accepts it.
        Fixture.find(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("二期希望");
        confirm();
        activity.findViewById(R.id.scheduleLinearLayout).performClick();
        choose("金曜日");
        activity.findViewById(R.id.timeLinearLayout).performClick();
        List<NumberPicker> pickers = Fixture.find(dialog().getWindow().getDecorView(), NumberPicker.class);
        // The hour picker accepts 25, so an hour past 24 is kept as chosen: 25 and 30 show as
        // 25:30.
        pickers.get(0).setValue(25);
        pickers.get(1).setValue(30);
        confirm();
        // Tapping the favorite row of an anime that is not yet a favorite adds it.
        activity.findViewById(R.id.favoriteLayout).performClick();
        assertEquals("二期希望", text(activity, R.id.memoText));
        assertEquals("金曜日", text(activity, R.id.scheduleText));
        assertEquals("25:30", text(activity, R.id.timeText));

        // All four edits are read back from storage after the pause, and the favorite set holds
        // just 12.
        controller.pause();
        assertEquals("二期希望", new MemoStore(activity).loadMemo(12));
        assertEquals(AnimeScheduleType.FRIDAY, new ScheduleStore(activity).loadSchedule().getAnimeScheduleType("12"));
        assertEquals("25:30", new TimeStore(activity).loadTime().getTime("12"));
        assertEquals(Collections.singleton("12"), new FavoritePrefs(activity).getFavoriteIds());
    }

    @Test
    public void removingTheDayDropsItsTimeAndTappedFavoriteIsRemoved() {
        Context app = RuntimeEnvironment.getApplication();
        AnimeSchedule schedule = new AnimeSchedule();
        // Anime 12 and 11 both have a day, a time and a favorite mark, so the test can show that
        // changes to 12 leave 11 alone.
        schedule.addSchedule("12", AnimeScheduleType.MONDAY);
        schedule.addSchedule("11", AnimeScheduleType.SUNDAY);
        AnimeTime time = new AnimeTime();
        time.addTime("12", "24:00");
        time.addTime("11", "17:00");
        new ScheduleStore(app).saveSchedule(schedule);
        new TimeStore(app).saveTime(time);
        new FavoritePrefs(app).saveFavoriteIds(new HashSet<>(Arrays.asList("12", "11")));
        new MemoStore(app).saveMemo(12, "録画済み");

        ActivityController<AnimeActivity> controller = open(12);
        AnimeActivity activity = controller.get();
        // The saved Monday and 24:00 are shown as soon as the screen opens.
        assertEquals("月曜日", text(activity, R.id.scheduleText));
        assertEquals("24:00", text(activity, R.id.timeText));

        // The memo dialog starts from the saved memo; an empty one brings back the placeholder.
        activity.findViewById(R.id.memo_layout).performClick();
        EditText memo = Fixture.find(dialog().getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("録画済み", memo.getText().toString());
        memo.setText("");
        confirm();
        assertEquals(activity.getString(R.string.memo_notext), text(activity, R.id.memoText));

        activity.findViewById(R.id.scheduleLinearLayout).performClick();
        // Removing the day puts the add_schedule prompt back in the day text and hides the time
        // row.
        choose("MY番組表から削除");
        assertEquals(activity.getString(R.string.add_schedule), text(activity, R.id.scheduleText));
        assertEquals(View.GONE, visibility(activity, R.id.timeLinearLayout));
        // The same tap that added a favorite in the previous test removes 12 here, because 12 was
        // already a favorite.
        activity.findViewById(R.id.favoriteLayout).performClick();

        controller.pause();
        // The cleared memo is stored as an empty string.
        assertEquals("", new MemoStore(activity).loadMemo(12));
        AnimeSchedule saved = new ScheduleStore(activity).loadSchedule();
        // The removed day is kept as a DELETE entry rather than dropped, 12's time is gone, and
        // 11's day and time are untouched.
        assertEquals(AnimeScheduleType.DELETE, saved.getAnimeScheduleType("12"));
        assertEquals(AnimeScheduleType.SUNDAY, saved.getAnimeScheduleType("11"));
        AnimeTime savedTime = new TimeStore(activity).loadTime();
        assertFalse(savedTime.existsTime("12"));
        assertEquals("17:00", savedTime.getTime("11"));
        assertEquals(Collections.singleton("11"), new FavoritePrefs(activity).getFavoriteIds());
    }

    @Test
    public void linksOpenTheBrowserAndCourRowOpensTheCour() {
        AnimeActivity activity = open(12).get();

        // The official row opens the anime's official URL with ACTION_VIEW, and the encyclopedia
        // row below does the same with its own URL.
        activity.findViewById(R.id.official_web).performClick();
        Intent official = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, official.getAction());
        assertEquals("https://stardust-guardians.example.invalid/", official.getDataString());
        activity.findViewById(R.id.wikipedia).performClick();
        Intent wikipedia = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wikipedia.getAction());
        assertEquals("https://wiki.example.invalid/stardust-guardians", wikipedia.getDataString());

        // The cour row opens AnimeListActivity for cour 6, passing its id as a string along with
        // the cour's name.
        activity.findViewById(R.id.cour_layout).performClick();
        Intent cour = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnimeListActivity.class.getName(), cour.getComponent().getClassName());
        assertEquals("6", cour.getStringExtra("id"));
        assertEquals("2026年秋アニメ", cour.getStringExtra("name"));
    }
}
