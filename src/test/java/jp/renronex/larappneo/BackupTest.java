/*
 * Round-trips the main screen's backup menu: export writes a file named "backup" to the app's
 * external files folder, and import restores preferences from it. The first test fills favorites,
 * rankings, schedule, times and memos through their stores. It exports, clears the default shared
 * preferences, imports, and checks every store. The second test covers the permission request that
 * comes before the export, export with no favorites, and import with no file. The dialog helpers
 * (`okThenMessage`, `nextMessage`) press a button or wait for a dialog other than a given one, so
 * each assertion reads the dialog that the step produced.
 */
package jp.renronex.larappneo;

import static jp.renronex.larappneo.Fixture.dialog;
import static jp.renronex.larappneo.Fixture.message;
import static jp.renronex.larappneo.Fixture.nextMessage;
import static jp.renronex.larappneo.Fixture.okThenMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.anime.FavoritePrefs;
import app.anime.MemoStore;
import app.anime.RankingPrefsStore;
import app.anime.ScheduleStore;
import app.anime.TimeStore;
import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.AnimeTime;
import jp.renronex.larappneo.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private File backupFile;

    @Before
    public void startWithStoragePermission() {
        // Signed out, so the backup runs in the local-file path without a signed-in Firebase user.
        FirebaseAuth.getInstance().signOut();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Fixture.startMain().get();
        // The file is deleted first, so each test starts with no backup. `exists()` and `length()`
        // then show only what that test wrote.
        backupFile = new File(context.getExternalFilesDir(null), "backup");
        backupFile.delete();
    }

    @Test
    public void exportThenImportRestoresEveryPart() {
        new FavoritePrefs(context).saveFavoriteIds(new HashSet<>(Arrays.asList("11", "12")));
        // The ranking keys are "ranking_key_" plus a cour id, or ALL. They are read back below
        // through `loadRanking("6")` and `loadAllRanking()`.
        new RankingPrefsStore(context).saveRankingMap(Map.of(
                "ranking_key_6", Arrays.asList("12", "11", "13"), "ranking_key_ALL", Arrays.asList("12", "3")));
        AnimeSchedule schedule = new AnimeSchedule();
        schedule.addSchedule("11", "monday");
        schedule.addSchedule("12", "saturday");
        new ScheduleStore(context).saveSchedule(schedule);
        AnimeTime time = new AnimeTime();
        // "24:30" is stored as a string past midnight and must come back unchanged.
        time.addTime("11", "24:30");
        time.addTime("12", "23:00");
        new TimeStore(context).saveTime(time);
        MemoStore memos = new MemoStore(context);
        // Memos are keyed by an int id, unlike the String ids of the other stores.
        memos.saveMemo(11, "毎週楽しみ");
        memos.saveMemo(3, "二期希望");

        shadowOf(activity).clickMenuItem(R.id.export_backup);
        // The export first asks for confirmation with a message naming the target folder. Pressing
        // OK then shows the success message with the same path.
        assertTrue(message(dialog()).contains(context.getExternalFilesDir(null).getPath()));
        assertEquals(context.getString(R.string.export_success_message, context.getExternalFilesDir(null).getPath()),
                okThenMessage());
        assertTrue(backupFile.length() > 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Everything in the default preferences is wiped, so each value checked below can only
        // come from the imported file.
        prefs.edit().clear().commit();
        shadowOf(activity).clickMenuItem(R.id.import_backup);
        Fixture.confirm();
        // The import ends with a toast, not a dialog, so the test polls the latest toast text.
        Wait.until(() -> "インポートが完了しました".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(new HashSet<>(Arrays.asList("11", "12")), new FavoritePrefs(context).getFavoriteIds());
        RankingPrefsStore rankings = new RankingPrefsStore(context);
        assertEquals(Arrays.asList("12", "11", "13"), rankings.loadRanking("6"));
        assertEquals(Arrays.asList("12", "3"), rankings.loadAllRanking());
        Map<String, List<String>> restored = new ScheduleStore(context).loadSchedule().getSchedule();
        assertEquals(Arrays.asList("11"), restored.get("monday"));
        assertEquals(Arrays.asList("12"), restored.get("saturday"));
        assertEquals(Map.of("11", "24:30", "12", "23:00"), new TimeStore(context).loadTime().getTimeMap());
        assertEquals("毎週楽しみ", memos.loadMemo(11));
        assertEquals("二期希望", memos.loadMemo(3));
    }

    @Test
    public void exportAfterPermissionGrantWithoutFavoritesAndImportWithoutFileShowErrors() {
        // Without the permission the menu asks for it, and the grant goes on with the export.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.export_backup);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertSame(before, ShadowDialog.getLatestDialog());
        // The grant result continues the export, which stops at zero favorites with a message and
        // writes no file.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("お気に入りが0件のためエクスポート出来ません。", nextMessage(before));
        assertFalse(backupFile.exists());

        shadowOf(activity).clickMenuItem(R.id.import_backup);
        // With no backup file, import reports the folder it looked in, in brackets.
        assertEquals("[" + context.getExternalFilesDir(null).getPath() + "]にファイルが見つかりません。", okThenMessage());
    }
}
