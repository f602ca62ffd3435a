/*
 * Checks rules of AnimeSchedule, AnimeScheduleType and the schedule and time stores. An id sits in
 * only one day list, and adding it again moves it. Unknown keys are kept but read as DELETE, and
 * DELETE itself is stored under the empty key. fromInt maps out-of-range values to DELETE. On save
 * the stores drop the empty key and empty ids, and a fresh store loads with every day present but
 * empty.
 */
package jp.renronex.larappneo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.anime.ScheduleStore;
import app.anime.TimeStore;

@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anIdSitsInOneListAndOnlyKnownKeysGiveADay() {
        AnimeSchedule schedule = new AnimeSchedule();
        schedule.addSchedule("1", AnimeScheduleType.MONDAY);
        // Adding an id under a new key moves it, so monday's list is left empty.
        schedule.addSchedule("1", "friday");
        assertEquals(AnimeScheduleType.FRIDAY, schedule.getAnimeScheduleType("1"));
        assertTrue(schedule.getSchedule().get("monday").isEmpty());

        schedule.addSchedule("2", "holiday");
        // An unknown key is still stored, so containsSchedule is true, yet its type reads as
        // DELETE.
        assertTrue(schedule.containsSchedule("2"));
        assertEquals(AnimeScheduleType.DELETE, schedule.getAnimeScheduleType("2"));
        schedule.addSchedule("3", AnimeScheduleType.DELETE);
        // DELETE is filed under the empty-string key.
        assertEquals(Collections.singletonList("3"), schedule.getSchedule().get(""));
        assertEquals(AnimeScheduleType.DELETE, schedule.getAnimeScheduleType("3"));
        // An id never added also reads as DELETE.
        assertEquals(AnimeScheduleType.DELETE, schedule.getAnimeScheduleType("4"));
        schedule.removeSchedule("1");
        assertFalse(schedule.containsSchedule("1"));

        assertEquals(AnimeScheduleType.OCCASIONALLY, AnimeScheduleType.Companion.fromInt(7));
        assertEquals(AnimeScheduleType.DELETE, AnimeScheduleType.Companion.fromInt(9));
        // Values past the last type, and negative ones, fall back to DELETE.
        assertEquals(AnimeScheduleType.DELETE, AnimeScheduleType.Companion.fromInt(-1));
    }

    @Test
    public void storesDropEmptyKeysAndIds() {
        ScheduleStore scheduleStore = new ScheduleStore(context);
        TimeStore timeStore = new TimeStore(context);
        // With nothing saved, loading gives day keys with empty lists rather than missing keys.
        assertTrue(scheduleStore.loadSchedule().getSchedule().get("sunday").isEmpty());
        assertTrue(timeStore.loadTime().getTimeMap().isEmpty());

        AnimeSchedule schedule = new AnimeSchedule();
        schedule.addSchedule("1", AnimeScheduleType.SUNDAY);
        // Stored under the empty key, so it must be gone after the save and load.
        schedule.addSchedule("3", AnimeScheduleType.DELETE);
        scheduleStore.saveSchedule(schedule);
        AnimeTime time = new AnimeTime();
        // An entry whose id is empty is dropped on save, leaving only id 1.
        time.addTime("", "10:00");
        time.addTime("1", "25:30");
        timeStore.saveTime(time);

        AnimeSchedule loaded = scheduleStore.loadSchedule();
        assertEquals(AnimeScheduleType.SUNDAY, loaded.getAnimeScheduleType("1"));
        assertFalse(loaded.getSchedule().containsKey(""));
        assertFalse(loaded.containsSchedule("3"));
        assertEquals(Collections.singletonMap("1", "25:30"), timeStore.loadTime().getTimeMap());
    }
}
