/*
 * Runs CloudSyncManager.checkServerDataVersion against the Firebase Realtime Database subtree
 * masterPro and watches its effects through a recording SyncView, the shared preference
 * data_version_key and the local LarDbHelper tables. keepTree reads the four subtrees the tests
 * rewrite and builds a fresh manager, and restoreTree writes the saved values back afterwards, so
 * each test starts from the same tree. checkVersion sets the server version and starts a check,
 * and Wait.until then polls until the view has been told the update finished.
 */
package app.anime2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.anime.LarDbHelper;
import app.schedule.SyncView;
import jp.renronex.larappneo.Wait;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseReference master = FirebaseDatabase.getInstance().getReference().child("masterPro");
    private final Map<String, Integer> calls = new HashMap<>();
    /**
     * A dynamic proxy implements SyncView by counting each call under its method name and
     * returning null, so tests can ask how often showLoadingDialog or onUpdateFinished ran.
     */
    private final SyncView view = (SyncView) Proxy.newProxyInstance(SyncView.class.getClassLoader(),
            new Class<?>[] {SyncView.class}, (proxy, method, args) -> {
                calls.merge(method.getName(), 1, Integer::sum);
                return null;
            });
    // Held here because the manager's tasks keep it only weakly.
    private CloudSyncManager manager;
    private Object images;
    private Object version;
    private Object cours;
    private Object animes;

    @Before
    public void keepTree() {
        images = read(master.child("images"));
        version = read(master.child("dataInfo/version"));
        cours = read(master.child("cours"));
        animes = read(master.child("animes"));
        manager = new CloudSyncManager(view, context);
    }

    @After
    public void restoreTree() {
        master.child("images").setValue(images);
        master.child("dataInfo/version").setValue(version);
        master.child("cours").setValue(cours);
        master.child("animes").setValue(animes);
    }

    @Test
    public void fetchesOnlyWhenTheVersionDiffersAndTakesImagesAsListsOrMaps() {
        LarDbHelper db = new LarDbHelper(context);
        checkVersion("0");
        // The check gets time to run before the test asserts that nothing was fetched: with server
        // version 0 no loading dialog appears and no cour is saved.
        Wait.settle();
        assertEquals(0, count("showLoadingDialog"));
        assertTrue(db.getAllCours().isEmpty());

        // Firebase hands over sparse integer keys as a map, at the top and inside.
        Set<String> imageIds = new HashSet<>();
        Map<String, Object> byIndex = new HashMap<>();
        List<List<Map<String, Object>>> lists = (List<List<Map<String, Object>>>) images;
        // The images subtree read in keepTree is a list of lists of image maps, rebuilt here with
        // even keys at both levels. With three outer entries the keys are 0, 2 and 4; the entries
        // at 0 and 4 become maps keyed 0, 2, 4 and so on, while the one at 2 stays a list, so the
        // manager has to take both shapes at both levels.
        for (int i = 0; i < lists.size(); i++) {
            Map<String, Object> inner = new HashMap<>();
            for (Map<String, Object> image : lists.get(i)) {
                // Every anime id that has an image is collected, so the end of the test can check
                // that all of them were saved.
                imageIds.add(image.get("animeId").toString());
                inner.put(String.valueOf(inner.size() * 2), image);
            }
            byIndex.put(String.valueOf(i * 2), i % 2 == 0 ? inner : lists.get(i));
        }
        master.child("images").setValue(byIndex);
        // A server version lower than the saved one is a change too.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("data_version_key", 7).commit();
        checkVersion("5");
        // Server 5 against a saved 7 runs one fetch: one loading dialog, one finish, and the saved
        // version becomes 5.
        Wait.until(() -> count("onUpdateFinished") == 1);
        assertEquals(1, count("showLoadingDialog"));
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(context).getInt("data_version_key", 0));
        Set<String> saved = new HashSet<>();
        // Loading by the collected ids and comparing the key sets proves that every image arrived,
        // whichever shape its entry had.
        for (Integer id : db.loadImagesByIds(new ArrayList<>(imageIds)).keySet()) {
            saved.add(String.valueOf(id));
        }
        assertEquals(imageIds, saved);
    }

    @Test
    public void aCourWithAnUnreadableDateIsLeftOutAndAFailedApplyStillFinishes() {
        // The first cour's time becomes text that is not a readable date, yet the check still
        // completes with five cours stored and version 5 saved, so one bad cour does not stop the
        // update.
        master.child("cours/0/televisionTime").setValue("2025年夏");
        checkVersion("5");
        Wait.until(() -> count("onUpdateFinished") == 1);
        assertEquals(5, new LarDbHelper(context).getAllCours().size());
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(context).getInt("data_version_key", 0));

        // Anime that are not a list make the apply throw: the view still leaves its updating
        // state, and the version is kept, so the next check fetches again.
        master.child("animes").setValue("none");
        checkVersion("6");
        Wait.until(() -> count("onUpdateFinished") == 2);
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(context).getInt("data_version_key", 0));
    }

    private void checkVersion(String serverVersion) {
        master.child("dataInfo/version").setValue(serverVersion);
        // Each call both moves the server version and starts a new check, so the test sets the
        // compared value before every check.
        manager.checkServerDataVersion();
    }

    private int count(String viewCall) {
        return calls.getOrDefault(viewCall, 0);
    }

    /**
     * Attaches a one-time listener and idles the main looper, so its callback has run before the
     * value is returned; the one-element array lets the callback hand the value out, and it stays
     * null on cancellation.
     */
    private static Object read(DatabaseReference ref) {
        Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }
}
