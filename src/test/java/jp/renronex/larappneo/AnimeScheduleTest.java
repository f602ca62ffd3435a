/*
 * Tests the weekly schedule screen against schedules and times that are saved through
 * `ScheduleStore` and `TimeStore` before the activity starts. The screen rebuilds its list by
 * attaching a new adapter, so every change is followed by `awaitReload` with the adapter seen
 * before it. Rows are read as labels in order: a day header, then that day's anime sorted by time,
 * or a placeholder row when the day is empty. Changes made through the day picker and the time
 * picker are saved on pause, and stale times are dropped then too.
 */
package jp.renronex.larappneo;

import static jp.renronex.larappneo.Fixture.label;
import static jp.renronex.larappneo.Fixture.dialog;
import static jp.renronex.larappneo.Fixture.rowOf;
import static jp.renronex.larappneo.Fixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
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
import java.util.Map;

import app.anime.ScheduleStore;
import app.anime.TimeStore;
import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.AnimeTime;
import jp.renronex.larappneo.view.AnimeScheduleActivity;

@RunWith(RobolectricTestRunner.class)
public class AnimeScheduleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<AnimeScheduleActivity> controller;

    @Before
    public void mySchedule() {
        // Master data must be loaded before the activity reads titles for the ids saved below.
        Fixture.loadMasterData();
        // Neither the ids (11, 12, 13) nor the titles (12, 11, 13) are in time order (13, 11, 12).
        AnimeSchedule schedule = new AnimeSchedule();
        schedule.addSchedule("11", "monday");
        schedule.addSchedule("12", "monday");
        schedule.addSchedule("13", "monday");
        schedule.addSchedule("15", "wednesday");
        AnimeTime time = new AnimeTime();
        time.addTime("11", "22:00");
        // "25:00" is kept as written. It still sorts after "22:00", so on Monday id 12 comes after
        // 11.
        time.addTime("12", "25:00");
        time.addTime("13", "09:30");
        time.addTime("15", "12:00");
        // A time whose anime is in no day is stale.
        time.addTime("16", "10:00");
        new ScheduleStore(context).saveSchedule(schedule);
        new TimeStore(context).saveTime(time);
        controller = Robolectric.buildActivity(AnimeScheduleActivity.class).setup();
        // Passing null means any adapter at all ends the wait.
        awaitReload(null);
    }

    @Test
    public void showsMyScheduleByDaySortedByTimeAndSavesPickerChanges() {
        AnimeScheduleActivity activity = controller.get();
        // The irregular group comes after Sunday. Monday order 13, 11, 12 follows the times 09:30,
        // 22:00 and 25:00.
        assertEquals(Arrays.asList("月曜日", "紅葉谷の探偵", "月読みの図書館", "星屑ガーディアンズ",
                "火曜日", "アニメはありません", "水曜日", "雲上郵便局", "木曜日", "アニメはありません",
                "金曜日", "アニメはありません", "土曜日", "アニメはありません", "日曜日", "アニメはありません",
                "不定期", "アニメはありません"), labels());
        View detective = rowOf(activity, "紅葉谷の探偵");
        assertEquals("月曜", text(detective, R.id.scheduleText));
        assertEquals("09:30", text(detective, R.id.timeText));

        // Day picker: the detective moves to Friday.
        detective.findViewById(R.id.scheduleText).performClick();
        // Choice 4 is Friday. With two Monday rows left, the Friday header sits at index 9, and
        // the detective takes the place of Friday's placeholder.
        pickDay(4);
        assertEquals(Arrays.asList("金曜日", "紅葉谷の探偵", "土曜日"), labels().subList(9, 12));

        // Time picker: it starts at 22:00 and the moon library is set to 05:15.
        rowOf(activity, "月読みの図書館").findViewById(R.id.timeText).performClick();
        // The dialog's custom view holds one group of pickers: child 0 is the hour and child 2 is
        // the minute. Both start from the stored 22:00.
        ViewGroup pickers = (ViewGroup) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        NumberPicker hour = (NumberPicker) pickers.getChildAt(0);
        NumberPicker minute = (NumberPicker) pickers.getChildAt(2);
        assertEquals(22, hour.getValue());
        assertEquals(0, minute.getValue());
        hour.setValue(5);
        minute.setValue(15);
        Fixture.confirm();
        // At 05:15, id 11 still comes before 12 (25:00). After the reload, Monday shows 11 then
        // 12.
        assertEquals("05:15", text(rowOf(activity, "月読みの図書館"), R.id.timeText));

        pauseAndResume();
        assertEquals(Arrays.asList("月曜日", "月読みの図書館", "星屑ガーディアンズ", "火曜日"), labels().subList(0, 4));
        Map<String, List<String>> saved = new ScheduleStore(context).loadSchedule().getSchedule();
        // The saved day lists and the saved times must match what was picked, and nothing else may
        // change.
        assertEquals(Arrays.asList("11", "12"), saved.get("monday"));
        assertEquals(Arrays.asList("13"), saved.get("friday"));
        AnimeTime savedTime = new TimeStore(context).loadTime();
        assertEquals("05:15", savedTime.getTime("11"));
        assertEquals("09:30", savedTime.getTime("13"));
    }

    @Test
    public void deletingFromTheDayPickerDropsTheAnimeAndItsTime() {
        rowOf(controller.get(), "雲上郵便局").findViewById(R.id.scheduleText).performClick();
        // Choice 8 removes the anime from every day, so Wednesday falls back to its placeholder at
        // index 7.
        pickDay(8);
        assertEquals(Arrays.asList("水曜日", "アニメはありません", "木曜日"), labels().subList(6, 9));

        pauseAndResume();
        assertFalse(new ScheduleStore(context).loadSchedule().containsSchedule("15"));
        AnimeTime savedTime = new TimeStore(context).loadTime();
        // The deleted anime's time and the stale one are gone; the others stay.
        assertEquals(new HashSet<>(Arrays.asList("11", "12", "13")), savedTime.getTimeMap().keySet());
    }

    private void pickDay(int which) {
        ListView days = dialog().getListView();
        RecyclerView.Adapter before = list().getAdapter();
        // Unlike the anime list test, this passes the real item view from the dialog's adapter.
        // Then it waits for the list to reload.
        days.performItemClick(days.getAdapter().getView(which, null, days), which, which);
        awaitReload(before);
    }

    private void pauseAndResume() {
        RecyclerView.Adapter before = list().getAdapter();
        // Pausing saves both stores, and resuming builds a new adapter from them.
        controller.pause().resume();
        awaitReload(before);
    }

    private void awaitReload(RecyclerView.Adapter before) {
        // Waiting for an adapter that is not the same instance makes sure the rows read next come
        // from the reload, not from the list before the change.
        Wait.until(() -> list().getAdapter() != null && list().getAdapter() != before);
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.recycler_view);
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (View row : rows(controller.get())) {
            labels.add(label(row));
        }
        return labels;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
