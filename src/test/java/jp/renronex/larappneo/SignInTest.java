/*
 * Checks that MainActivity's navigation drawer follows sign-in and sign-out. Picking login starts
 * an activity for result; the test signs a user in through the test hook and then delivers that
 * result, so the drawer changes only when an OK result arrives. A cancelled result must leave the
 * signed-out view even though a user is then current. assertDrawer ties the header's name and
 * email to which drawer items are shown.
 */
package jp.renronex.larappneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import jp.renronex.larappneo.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private MainActivity activity;
    private NavigationView drawer;

    @Before
    public void startSignedOut() {
        FirebaseAuth.getInstance().signOut();
        activity = Fixture.startMain().get();
        // The drawer header and menu checked by every assertion.
        drawer = activity.findViewById(R.id.nav_view);
    }

    @Test
    public void signInResultShowsTheUserAndLogoutShowsSignedOut() {
        assertDrawer("未ログイン", null, true);

        Intent signIn = pickLogin();
        // The user must exist before the result is delivered, because the drawer is updated when
        // the OK result arrives.
        FirebaseAuth.getInstance().signInWithProviderForTest("google.com", "山田太郎", "taro@example.invalid");
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertDrawer("山田太郎", "taro@example.invalid", false);
        assertEquals("ログインしました", ShadowToast.getTextOfLatestToast());

        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Idling lets the sign-out finish and the drawer and toast update before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertDrawer("未ログイン", null, true);
        assertEquals("ログアウトしました", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledResultChangesNothingAndUserWithoutEmailHidesIt() {
        Intent signIn = pickLogin();
        FirebaseAuth.getInstance().signInWithProviderForTest("password", "佐藤花子", null);
        // Although a user is now signed in, a cancelled result leaves the drawer in its signed-out
        // state.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertDrawer("未ログイン", null, true);

        // Re-picking login and sending OK shows the same user; with no email the email view is
        // hidden.
        shadowOf(activity).receiveResult(pickLogin(), Activity.RESULT_OK, new Intent());
        assertDrawer("佐藤花子", null, false);
    }

    /** Picks the login item and returns the sign-in Intent it started. */
    private Intent pickLogin() {
        drawer.getMenu().performIdentifierAction(R.id.nav_login, 0);
        // getNextStartedActivityForResult takes the recorded start off the queue, so each call
        // needs its own login click; null means the item started nothing.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        return started.intent;
    }

    /** The header shows the name and email (null: hidden), and the items fit the sign-in state. */
    private void assertDrawer(String name, String email, boolean signedOut) {
        View header = drawer.getHeaderView(0);
        assertEquals(name, ((TextView) header.findViewById(R.id.user_name_text_view)).getText().toString());
        TextView emailView = header.findViewById(R.id.email_text_view);
        // A null email expects the view to be GONE; otherwise it must be VISIBLE and show that
        // exact text.
        assertEquals(email == null ? View.GONE : View.VISIBLE, emailView.getVisibility());
        if (email != null) {
            assertEquals(email, emailView.getText().toString());
        }
        Menu menu = drawer.getMenu();
        // Login is shown only when signed out, while logout, save and load are shown only when
        // signed in.
        assertEquals(signedOut, menu.findItem(R.id.nav_login).isVisible());
        for (int item : new int[] {R.id.nav_logout, R.id.nav_save_to_server, R.id.nav_load_from_server}) {
            assertEquals(!signedOut, menu.findItem(item).isVisible());
        }
    }
}
