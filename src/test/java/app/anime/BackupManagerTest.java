/*
 * Robolectric test of BackupManager's save and restore cycle against the default
 * SharedPreferences. It saves a backup, writes other values straight into the preferences,
 * restores, and then reads each store back to see which stored values the restore keeps and which
 * it replaces.
 */
package app.anime;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.AnimeScheduleType;
import jp.renronex.larappneo.data.AnimeTime;
import jp.renronex.larappneo.data.Backup;

/**
 * Robolectric supplies a real application Context and in-memory preferences for the test.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Empty ranking lists and a missing memo map keep what is stored; stale times are dropped. */
    @Test
    public void restoreKeepsWhatTheBackupLeavesEmpty() {
        Map<String, List<String>> ranking = Collections.singletonMap("ranking_key_2", Collections.emptyList());
        AnimeSchedule schedule = new AnimeSchedule();
        schedule.addSchedule("1", AnimeScheduleType.MONDAY);
        AnimeTime time = new AnimeTime();
        time.addTime("1", "24:30");
        time.addTime("5", "10:00");
        Backup backup = new Backup();
        backup.setFavorite(Collections.singleton("1"));
        backup.setRanking(ranking);
        backup.setAnimeSchedule(schedule);
        backup.setAnimeTime(time);
        // The test expects 4 from both saveBackup and restoreBackup, matching the four parts set
        // on the backup.
        assertEquals(4, new BackupManager(context).saveBackup(backup));

        // commit writes before the next line runs, so the restore sees these values. ranking_key_2
        // gets a JSON array in place of the empty list that was backed up under that key.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("ranking_key_2", "[\"7\",\"3\"]").putString("memo_5", "残すメモ").commit();
        assertEquals(4, new BackupManager(context).restoreBackup());

        assertEquals(Collections.singleton("1"), new FavoritePrefs(context).getFavoriteIds());
        // The stored order, "7" then "3", must come back unchanged.
        assertEquals(Arrays.asList("7", "3"), new RankingPrefsStore(context).loadRanking("2"));
        // Of the two saved times, only anime 1, the one also favorited and scheduled, remains
        // after restore.
        assertEquals(Collections.singletonMap("1", "24:30"), new TimeStore(context).loadTime().getTimeMap());
        assertEquals("残すメモ", new MemoStore(context).loadMemo(5));
    }
}
