/*
 * Starts MainActivity from a signed-out state and checks what the first launch leaves behind: a
 * current user, data version 3 in the default preferences, 16 anime ids in the database, and a
 * course view model holding six cours ordered newest first. The second test launches twice and
 * removes a cour row in between; since the row stays removed, a start at the same data version
 * does not fetch again.
 */
package jp.renronex.larappneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.anime.LarDbHelper;
import app.viewmodel.CourseListViewModel;
import jp.renronex.larappneo.data.Cour;
import jp.renronex.larappneo.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void startSignsInFetchesMasterDataAndShowsNewestCours() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // ViewModelProvider on the activity returns the activity's own instance, so this sees the
        // list the screen observes.
        CourseListViewModel viewModel = new ViewModelProvider(activity).get(CourseListViewModel.class);

        // The cours arrive from worker threads, so the looper is polled for up to 15 seconds until
        // all six are there.
        Wait.until(() -> viewModel.getCourses().getValue().size() == 6);

        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // 0 is the default when the key is missing, so this also proves a version was written.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt("data_version_key", 0));
        LarDbHelper db = new LarDbHelper(activity);
        assertEquals(16, db.getAnimeIds().size());
        List<Cour> cours = viewModel.getCourses().getValue();
        // Newest first: the home screen's four cards are the four newest cours.
        assertEquals(6, cours.get(0).getId());
        // Television time falls from index 0 to 3 and from 3 to 4, so the list is in descending
        // order.
        assertTrue(cours.get(0).getTelevisionTime() > cours.get(3).getTelevisionTime());
        assertTrue(cours.get(3).getTelevisionTime() > cours.get(4).getTelevisionTime());
    }

    @Test
    public void secondStartAtSameVersionDoesNotFetchAgain() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        CourseListViewModel firstModel = new ViewModelProvider(first.get()).get(CourseListViewModel.class);
        Wait.until(() -> firstModel.getCourses().getValue().size() == 6);
        // The first activity is fully torn down before its database is changed.
        first.pause().stop().destroy();

        // A fetch would clear and refill the tables; a row removed here must stay removed.
        LarDbHelper db = new LarDbHelper(RuntimeEnvironment.getApplication());
        // After this delete, five of the six cours remain in the table.
        db.getWritableDatabase().delete("lar_cours", "_id=?", new String[] {"1"});

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        CourseListViewModel secondModel = new ViewModelProvider(second.get()).get(CourseListViewModel.class);
        Wait.until(() -> secondModel.getCourses().getValue().size() == 5);
        // Gives any late worker a chance to finish; a refetch would have refilled the table to six
        // rows.
        Wait.settle();
        assertEquals(5, db.getAllCours().size());
        assertFalse(secondModel.getCourses().getValue().isEmpty());
    }
}
