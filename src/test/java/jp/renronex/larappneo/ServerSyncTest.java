/*
 * Checks MainActivity's save-to-server and load-from-server drawer items against the Realtime
 * Database node usersPro/<uid>. Every test starts signed out and builds the main activity, so
 * until a test signs in with a provider the current user is the one the activity ends up with.
 * drawerThenMessage fires an item, confirms through the fixture and returns the message shown.
 * read fetches a node once and idles the main looper so its value is there when it returns. The
 * first test seeds every local store, saves, checks the stored tree and backup rotation, wipes
 * prefs and loads them back.
 */
package jp.renronex.larappneo;

import static jp.renronex.larappneo.Fixture.okThenMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import app.anime.FavoritePrefs;
import app.anime.MemoStore;
import app.anime.RankingPrefsStore;
import app.anime.ScheduleStore;
import app.anime.TimeStore;
import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.AnimeTime;
import jp.renronex.larappneo.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    /**
     * Message expected when a user who signed in with no provider tries either server action.
     */
    private static final String AUTH_ERROR = "認証に失敗しました。";
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void startSignedOut() {
        // Signing out before building the activity makes each test begin from the same state,
        // whatever an earlier test left.
        FirebaseAuth.getInstance().signOut();
        activity = Fixture.startMain().get();
    }

    @Test
    public void saveToServerKeepsFourBackupsAndLoadRestoresThem() {
        // A provider sign-in is what makes the save allowed; the returned uid keys the user's node
        // under usersPro.
        String uid = FirebaseAuth.getInstance().signInWithProviderForTest("google.com", "山田太郎", "taro@example.invalid").getUid();
        DatabaseReference history = users().child(uid).child("historyBackup");
        // Five old history entries whose keys sort in the same order as their createdAt values;
        // after the save only the three largest of them should remain.
        for (String old : new String[] {"20240101000000000", "20240102000000000", "20240103000000000",
                "20240104000000000", "20240105000000000"}) {
            history.child(old).child("createdAt").setValue(old);
        }
        // Seeds every store the backup covers so the saved tree and the later restore can be
        // checked field by field.
        new FavoritePrefs(context).saveFavoriteIds(new HashSet<>(Arrays.asList("11", "14")));
        new RankingPrefsStore(context).saveAllRanking(Arrays.asList("14", "11"));
        AnimeSchedule schedule = new AnimeSchedule();
        schedule.addSchedule("11", "tuesday");
        schedule.addSchedule("14", "occasionally");
        new ScheduleStore(context).saveSchedule(schedule);
        AnimeTime time = new AnimeTime();
        time.addTime("11", "25:05");
        time.addTime("14", "12:00");
        new TimeStore(context).saveTime(time);
        new MemoStore(context).saveMemo(14, "町内会の回が好き");

        assertEquals(context.getString(R.string.save_to_server_success_message), drawerThenMessage(R.id.nav_save_to_server));
        Map<String, Object> last = (Map<String, Object>) read(users().child(uid).child("lastBackup"));
        Map<String, Object> data = (Map<String, Object>) last.get("data");
        // Favorites are stored as a list whose order is not asserted, so both sides are compared
        // as sets.
        assertEquals(new HashSet<>(Arrays.asList("11", "14")), new HashSet<>((List<?>) data.get("favorite")));
        // Ranking is stored under the key ranking_key_ALL and keeps its order: 14 before 11.
        assertEquals(Arrays.asList("14", "11"), ((Map<?, ?>) data.get("ranking")).get("ranking_key_ALL"));
        assertEquals(Map.of("memo_14", "町内会の回が好き"), data.get("memoBackup"));
        // The new backup and the three newest old ones are kept.
        TreeSet<String> kept = new TreeSet<>(((Map<String, Object>) read(history)).keySet());
        // Six keys exist after the save (five old plus one new) and four are kept, so the two
        // smallest are dropped; the new key must sort above every old one to come first in
        // descending order.
        assertEquals(Arrays.asList(last.get("createdAt"), "20240105000000000", "20240104000000000", "20240103000000000"),
                Arrays.asList(kept.descendingSet().toArray()));

        // Clears the default shared preferences before loading, so the checks below only pass if
        // the load writes these values back.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        assertEquals(context.getString(R.string.load_from_server_success_message), drawerThenMessage(R.id.nav_load_from_server));
        assertEquals(new HashSet<>(Arrays.asList("11", "14")), new FavoritePrefs(context).getFavoriteIds());
        assertEquals(Arrays.asList("14", "11"), new RankingPrefsStore(context).loadAllRanking());
        Map<String, List<String>> restored = new ScheduleStore(context).loadSchedule().getSchedule();
        assertEquals(Arrays.asList("11"), restored.get("tuesday"));
        assertEquals(Arrays.asList("14"), restored.get("occasionally"));
        assertEquals(Map.of("11", "25:05", "14", "12:00"), new TimeStore(context).loadTime().getTimeMap());
        assertEquals("町内会の回が好き", new MemoStore(context).loadMemo(14));
    }

    @Test
    public void anonymousUserGetsAuthErrorAndUserWithoutBackupGetsNoDataMessage() {
        // No provider sign-in has happened yet; this user's uid is used to prove the failed save
        // wrote nothing.
        String anonymous = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(AUTH_ERROR, drawerThenMessage(R.id.nav_save_to_server));
        assertEquals(AUTH_ERROR, drawerThenMessage(R.id.nav_load_from_server));
        // read gives null when no value exists at the node, so the refused save left no data for
        // this uid.
        assertNull(read(users().child(anonymous)));

        FirebaseAuth.getInstance().signInWithProviderForTest("password", "佐藤花子", null);
        // A signed-in provider user with no backup on the server gets the no-data message rather
        // than the auth error.
        assertEquals(context.getString(R.string.load_from_server_no_data_error_message),
                drawerThenMessage(R.id.nav_load_from_server));
    }

    /** Picks the drawer item, confirms, and returns the message the app shows then. */
    private String drawerThenMessage(int item) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // performIdentifierAction returns true only when some handler took the item, so an item
        // missing from the menu fails here.
        assertTrue(drawer.getMenu().performIdentifierAction(item, 0));
        return okThenMessage();
    }

    private static DatabaseReference users() {
        // Root node that holds every user's backups, keyed by uid.
        return FirebaseDatabase.getInstance().getReference().child("usersPro");
    }

    /** The value now stored at the reference, read the way the app reads it. */
    private static Object read(DatabaseReference ref) {
        // A one-element array lets the anonymous listener hand its value back to this method.
        Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        // The listener is expected to be delivered through the main looper; without this idle,
        // value[0] would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }
}
