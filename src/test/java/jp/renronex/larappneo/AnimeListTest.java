/*
 * Drives the anime list screen for cour 6 in Robolectric and checks what it reads and writes.
 * Every test starts from `start()`, which opens the screen with String extras for id 6 and its
 * cour name, and then waits for the adapter. Before that, the setup stores a favorite "1" from
 * another cour. Taps and dialog picks change favorites and weekdays in memory, and they reach
 * shared preferences only on pause. The menu tests follow the intents the screen starts:
 * recommendation, ranking, other-than-new, image save with its permission flow, and image post.
 * Dialog text is read only after `Wait.settle()`, and asynchronous results are polled with
 * `Wait.until`.
 */
package jp.renronex.larappneo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.AnimeScheduleType;
import jp.renronex.larappneo.view.AnimeListActivity;
import jp.renronex.larappneo.view.OtherThanNewAnimeListActivity;
import jp.renronex.larappneo.view.RankingActivity;

@RunWith(RobolectricTestRunner.class)
public class AnimeListTest {
    /**
     * The title the screen must show, and the "name" extra it must pass on to the ranking and
     * other-than-new screens.
     */
    private static final String COUR = "2026年秋アニメ";
    // Cour 6 sorted by title: 14 Iron Garden 町内会, 16 からくり時計塔, 12 星屑ガーディアンズ, 11 月読みの図書館,
    // 13 紅葉谷の探偵, 15 雲上郵便局.
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each `start()`, so after a restart the helpers act on the newest activity and
     * its list.
     */
    private ActivityController<AnimeListActivity> controller;
    private RecyclerView list;

    /**
     * Favorite "1" belongs to another cour, so the screen must keep it without showing it. Here
     * the cour has no favorite of its own until a test taps one.
     */
    @Before
    public void startWithAFavoriteOfAnotherCour() {
        Fixture.loadMasterData();
        Fixture.forgetFileProviderRoots();
        // `commit()` writes synchronously, so the activity that `start()` builds reads the
        // favorite.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("favorite_list_key", Collections.singleton("1")).commit();
        start();
    }

    @Test
    public void listsTheCourAndSavesFavoritesAndWeekdaysOnPause() throws Exception {
        assertEquals(COUR, controller.get().getSupportActionBar().getTitle());
        // Positions used below follow this order: 0 is id 14, 1 is 16, 2 is 12, 3 is 11, 4 is 13
        // and 5 is 15.
        assertEquals(Arrays.asList("Iron Garden 町内会", "からくり時計塔", "星屑ガーディアンズ", "月読みの図書館", "紅葉谷の探偵", "雲上郵便局"),
                Fixture.texts(list, R.id.title_text));

        // Row 0 (id 14) is switched on. Row 1 (id 16) is tapped twice, which shows that a second
        // tap switches the favorite back off.
        tap(0, R.id.favorite_image);
        tap(1, R.id.favorite_image);
        tap(1, R.id.favorite_image);
        assertEquals(R.drawable.favorite_on, icon(0));
        assertEquals(R.drawable.favorite_off, icon(1));
        // Choice 4 sets row 2 (id 12) to Friday. Row 3 (id 11) first gets choice 0 and then choice
        // 8, which is saved as DELETE, and its label goes back to the add-schedule text.
        pickWeekday(2, 4);
        pickWeekday(3, 0);
        pickWeekday(3, 8);
        assertEquals(app.getString(R.string.simple_friday), label(2));
        assertEquals(app.getString(R.string.simple_add_schedule), label(3));

        // Favorites and schedule are written only on pause. The saved set keeps the other cour's
        // "1" next to the new "14", and it has no "16".
        controller.pause();
        assertEquals(new HashSet<>(Arrays.asList("1", "14")),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet("favorite_list_key", null));
        // The schedule is stored as JSON under `schedule_key` and read back here with Jackson into
        // `AnimeSchedule`.
        AnimeSchedule saved = new ObjectMapper().readValue(
                PreferenceManager.getDefaultSharedPreferences(app).getString("schedule_key", ""), AnimeSchedule.class);
        assertEquals(AnimeScheduleType.FRIDAY, saved.getAnimeScheduleType("12"));
        assertEquals(AnimeScheduleType.DELETE, saved.getAnimeScheduleType("11"));

        // A screen opened later reads what this one saved.
        start();
        assertEquals(R.drawable.favorite_on, icon(0));
        assertEquals(app.getString(R.string.simple_friday), label(2));
    }

    /**
     * Only favorites of this cour count: with just "1" stored, the recommend menu shows the
     * zero-favorites message and starts nothing.
     */
    @Test
    public void menuOpensRecommendationRankingAndOtherThanNewForThisCour() {
        // The favorite of another cour does not count.
        shadowOf(controller.get()).clickMenuItem(R.id.open_recommend_web);
        assertEquals("お気に入りが0件のためおすすめアニメメーカーで表示ができません。お気に入りを設定してください。", message());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Id 12 is tapped before id 14, yet the URL lists 14,12. The ids follow the list positions
        // (0, then 2), not the order of the taps, and they follow the cour id 6.
        tap(2, R.id.favorite_image);
        tap(0, R.id.favorite_image);
        shadowOf(controller.get()).clickMenuItem(R.id.open_recommend_web);
        Intent web = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://service.example/recommend/6/14,12", web.getDataString());

        // Both menu items must start their screen with the same String extras: id "6" and the cour
        // name.
        for (Class<?> screen : new Class<?>[] {RankingActivity.class, OtherThanNewAnimeListActivity.class}) {
            shadowOf(controller.get()).clickMenuItem(screen == RankingActivity.class ? R.id.open_ranking : R.id.open_other_than_new);
            Intent intent = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(screen.getName(), intent.getComponent().getClassName());
            assertEquals("6", intent.getStringExtra("id"));
            assertEquals(COUR, intent.getStringExtra("name"));
        }
    }

    @Test
    public void favoritesImageIsWrittenAsPngAndShownInTheViewer() throws Exception {
        // With the permission already granted, the save runs at once and no request is made.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(0, R.id.favorite_image);
        tap(4, R.id.favorite_image);
        shadowOf(controller.get()).clickMenuItem(R.id.save_favorite_image);

        // Polled, because the image is written before the viewer intent is started.
        Intent viewer = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        // Only one file must exist in the app's own Pictures folder, and the viewer's URI must end
        // with that file's name.
        File[] files = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, files.length);
        assertEquals(files[0].getName(), viewer.getData().getLastPathSegment());
        assertPng(files[0]);

        // A Pictures folder that cannot take the file is reported, and no viewer is opened.
        Fixture.replacePicturesWithAFile();
        shadowOf(controller.get()).clickMenuItem(R.id.save_favorite_image);
        Wait.until(() -> "予期せぬエラーが発生しました。".equals(message()));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void imageMenuAsksForPermissionAndReportsWhenNoFavoriteIsInTheCour() {
        // No permission is granted in this test, so the menu click only requests
        // `WRITE_EXTERNAL_STORAGE`.
        shadowOf(controller.get()).clickMenuItem(R.id.save_favorite_image);
        int requestCode = shadowOf(controller.get()).getLastRequestedPermission().requestCode;
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(write, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        // This drains the intent that the permission request started, so the later
        // `getNextStartedActivity` calls see only what the screen itself starts.
        shadowOf(controller.get()).getNextStartedActivity(); // the system's permission request

        // Denied without a rationale: only the settings page can grant it.
        controller.get().onRequestPermissionsResult(requestCode, write, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_error_message), message());
        confirm();
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        // A grant continues into the save, which finds no favorite of this cour to draw.
        shadowOf(app).grantPermissions(write);
        controller.get().onRequestPermissionsResult(requestCode, write, new int[] {PackageManager.PERMISSION_GRANTED});
        Wait.until(() -> app.getString(R.string.save_image_error_message).equals(message()));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void postSharesTheImageWithTwitterOrOffersTheStore() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Rows 1 and 5 (ids 16 and 15) give the post its favorites.
        tap(1, R.id.favorite_image);
        tap(5, R.id.favorite_image);
        shadowOf(controller.get()).clickMenuItem(R.id.post_favorite_image);

        Intent send = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share intent is sent straight to the Twitter app's package as a PNG, with text that
        // starts with the cour name.
        assertEquals("com.twitter.android", send.getPackage());
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(COUR + "のお気に入りアニメ "));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(stream.getPath());
        // The posted file is written to the public Pictures directory, not to the app-specific
        // folder used by the save menu.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getParentFile());
        assertPng(file);

        // Without the Twitter app the user is offered its store page.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.twitter.android"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        shadowOf(app).checkActivities(true);
        shadowOf(controller.get()).clickMenuItem(R.id.post_favorite_image);
        Wait.until(() -> "Twitter公式アプリがインストールされていないためGoogle Playを開きます。".equals(message()));
        confirm();
        assertEquals(store.getData(), shadowOf(controller.get()).getNextStartedActivity().getData());
    }

    /**
     * `setup()` runs create, start and resume. The list's adapter is attached later, so callers
     * poll for it before they read any row.
     */
    private void start() {
        Intent intent = new Intent(app, AnimeListActivity.class).putExtra("id", "6").putExtra("name", COUR);
        controller = Robolectric.buildActivity(AnimeListActivity.class, intent).setup();
        list = controller.get().findViewById(R.id.anime_list);
        Wait.until(() -> list.getAdapter() != null);
    }

    private void tap(int position, int viewId) {
        Fixture.row(list, position).findViewById(viewId).performClick();
    }

    private int icon(int position) {
        ImageView view = Fixture.row(list, position).findViewById(R.id.favorite_image);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private String label(int position) {
        return ((TextView) Fixture.row(list, position).findViewById(R.id.scheduleText)).getText().toString();
    }

    /**
     * This taps the row's schedule text to open the weekday dialog, then clicks item `choice`
     * (position and id are both set to it). The row view is passed as null.
     */
    private void pickWeekday(int position, int choice) {
        tap(position, R.id.scheduleText);
        ListView days = dialog().getListView();
        days.performItemClick(null, choice, choice);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * After the positive button, `settle` lets posted work run before the test goes on.
     */
    private void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.settle();
    }

    /**
     * Returns null when the latest dialog has no standard message view, for example a list dialog.
     */
    private String message() {
        Wait.settle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * A one-element array holds the result, because the lambda can only capture an effectively
     * final variable. The intent is taken from inside the condition, so it is not lost between
     * polling and return.
     */
    private Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Checks the file's first four bytes against the PNG signature prefix, and that
     * `BitmapFactory` can decode the whole file.
     */
    private static void assertPng(File file) throws Exception {
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(4, in.read(head));
        }
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
        assertNotNull(android.graphics.BitmapFactory.decodeFile(file.getPath()));
    }
}
