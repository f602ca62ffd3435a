/*
 * Drives the ranking screen of cour 6 with the master data loaded. The saved order and the
 * favorites decide the row order, which pause saves and the web button sends as a URL. The image
 * buttons write a PNG through FileProvider and then open or share it, after asking for storage
 * permission. Most tests open the screen from the anime list's menu through open(). The
 * controller, activity and list are kept in fields that the helpers read, so open() or the test
 * itself must set them first.
 */
package jp.renronex.larappneo;

import static jp.renronex.larappneo.Fixture.choose;
import static jp.renronex.larappneo.Fixture.confirm;
import static jp.renronex.larappneo.Fixture.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import app.anime.FavoritePrefs;
import app.anime.LarDbHelper;
import app.anime.RankingPrefsStore;
import app.image.ImageLoadContract;
import jp.renronex.larappneo.view.AnimeListActivity;
import jp.renronex.larappneo.view.RankingActivity;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {
    /**
     * The permission that the image tests grant, deny or expect to be asked for.
     */
    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<RankingActivity> controller;
    private RankingActivity activity;
    private RecyclerView list;

    @Before
    public void masterData() {
        Fixture.loadMasterData();
        // Runs before every test, so the image tests resolve FileProvider paths against this
        // test's own external dir.
        Fixture.forgetFileProviderRoots();
    }

    /** Opens the ranking of the current cour (id 6) from its anime list's menu, as the app does. */
    private void open() {
        Intent cour = new Intent(app, AnimeListActivity.class).putExtra("id", "6").putExtra("name", "2026年秋アニメ");
        AnimeListActivity animeList = Robolectric.buildActivity(AnimeListActivity.class, cour).setup().get();
        // The menu click only records a start; that intent is then built into a real
        // RankingActivity, so its extras are exactly what the list sends.
        shadowOf(animeList).clickMenuItem(R.id.open_ranking);
        controller = Robolectric.buildActivity(RankingActivity.class, shadowOf(animeList).getNextStartedActivity()).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.animes);
        // Called for its wait: it returns once the list has an adapter and has been laid out, so
        // each test starts from a filled list.
        titles(list);
    }

    /** The ranking of cour 6 started directly, as its anime list's menu starts it. */
    private Intent rankingOfCourSix() {
        return new Intent(app, RankingActivity.class).putExtra("id", "6").putExtra("name", "2026年秋アニメ");
    }

    private Intent nextStarted() {
        Intent[] started = new Intent[1];
        // Polls until a start has been recorded; the assignment inside the condition keeps the
        // intent that ended the wait.
        Wait.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Taps an image button and picks the TOP-N choice; returns the choice dialog. */
    private Dialog makeImage(int button, String choice) {
        activity.findViewById(button).performClick();
        // Kept before choose() so callers can wait for a dialog other than this list dialog.
        Dialog choices = ShadowDialog.getLatestDialog();
        choose(choice);
        return choices;
    }

    /** The message of the next AppCompat dialog shown after the given one. */
    private static String messageAfter(Dialog previous) {
        // An AlertDialog is also required, so a plain dialog shown in between neither ends the
        // wait nor breaks the cast in Fixture.dialog().
        Wait.until(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return Fixture.message();
    }

    @Test
    public void courAnimeFollowTheSavedOrder() {
        // The saved order is a JSON array of anime ids stored under ranking_key_ plus the cour id;
        // here 15 and then 11 must lead the list.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ranking_key_6", "[\"15\",\"11\"]").apply();
        open();
        assertEquals("2026年秋アニメ", activity.getSupportActionBar().getTitle().toString());
        List<String> titles = titles(list);
        // The anime missing from the saved order follow in an order the test does not fix, so only
        // their set is checked.
        assertEquals(Arrays.asList("雲上郵便局", "月読みの図書館"), titles.subList(0, 2));
        assertEquals(new HashSet<>(Arrays.asList("Iron Garden 町内会", "からくり時計塔", "星屑ガーディアンズ", "紅葉谷の探偵")),
                new HashSet<>(titles.subList(2, 6)));

        // Pausing saves the whole order: all six anime of the cour, led by the saved two.
        controller.pause();
        List<String> saved = new RankingPrefsStore(app).loadRanking("6");
        assertEquals(6, saved.size());
        assertEquals(Arrays.asList("15", "11"), saved.subList(0, 2));
    }

    @Test
    public void favoritesMoveUpAndTheOrderIsSentAsRankingUrl() {
        // Anime 16 and 13 become favorites; on opening, the list is still in title order.
        new FavoritePrefs(app).saveFavoriteIds(new HashSet<>(Arrays.asList("16", "13")));
        open();
        assertEquals(Arrays.asList("Iron Garden 町内会", "からくり時計塔", "星屑ガーディアンズ", "月読みの図書館", "紅葉谷の探偵", "雲上郵便局"),
                titles(list));

        // Favorites move to the top in their current order, 16 then 13, and the rest keep theirs,
        // as the expected list below shows.
        activity.findViewById(R.id.sort_up_favo).performClick();
        confirm();
        assertEquals(Arrays.asList("からくり時計塔", "紅葉谷の探偵", "Iron Garden 町内会", "星屑ガーディアンズ", "月読みの図書館", "雲上郵便局"),
                titles(list));
        activity.findViewById(R.id.open_ranking_web).performClick();
        confirm();
        // The URL ends with the ids in the shown order joined by commas: 16,13,14,12,11,15.
        Intent ranking = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ranking.getAction());
        assertEquals("https://service.example/ranking/2026%E5%B9%B4%E7%A7%8B%E3%82%A2%E3%83%8B%E3%83%A1"
                + "%E3%82%A2%E3%83%8B%E3%83%A1%E3%83%A9%E3%83%B3%E3%82%AD%E3%83%B3%E3%82%B0/16,13,14,12,11,15",
                ranking.getDataString());

        controller.pause();
        // Pause saves the sorted order, not the title order the screen opened with.
        assertEquals(Arrays.asList("16", "13", "14", "12", "11", "15"), new RankingPrefsStore(app).loadRanking("6"));
    }

    @Test
    public void topFiveImageIsWrittenAndOpenedButTopTenNeedsTenAnime() throws IOException {
        // Granted before opening, so the button goes straight to the TOP-N choice.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        open();
        makeImage(R.id.create_ranking_list_image, "TOP5");
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        // The file is handed out through the app's FileProvider authority, with read access
        // granted to the viewer.
        assertEquals("jp.renronex.larappneo.fileprovider", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The last segment of the URI names the file inside the app's Pictures folder, and its
        // header must be PNG.
        assertPng(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), viewer.getData().getLastPathSegment()));

        // Cour 6 has six anime, so TOP10 is refused with a message and no viewer is started.
        assertEquals("ランキングのアニメが10件未満のためTOP10の画像を作成できません。",
                messageAfter(makeImage(R.id.create_ranking_list_image, "TOP10")));

        // A Pictures folder that cannot take the file is reported, and no viewer is opened.
        Fixture.replacePicturesWithAFile();
        assertEquals("予期せぬエラーが発生しました。", messageAfter(makeImage(R.id.create_ranking_list_image, "TOP5")));
        // getNextStartedActivity gives null because nothing has started since the viewer was
        // taken.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void imageAskedForBeforeTheRankingArrivesReportsTooFewAnime() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        // Only create() runs, so the list has no adapter yet; the TOP5 request must still be
        // answered, with the too-few message.
        activity = Robolectric.buildActivity(RankingActivity.class, rankingOfCourSix()).create().get();
        assertNull(((RecyclerView) activity.findViewById(R.id.animes)).getAdapter());
        assertEquals("ランキングのアニメが5件未満のためTOP5の画像を作成できません。",
                messageAfter(makeImage(R.id.create_ranking_list_image, "TOP5")));
    }

    @Test
    public void thumbnailsCancelledByAPauseAreLoadedOnResume() throws Exception {
        LarDbHelper db = new LarDbHelper(app);
        db.insertImages(db.getWritableDatabase(), Collections.singletonList(Fixture.image(16, Fixture.png("clock", 5).getPath())));
        // The shared image pool is kept busy, so the thumbnail's load is still queued at the pause.
        ExecutorService pool = ReflectionHelpers.getStaticField(ImageLoadContract.class, "EXECUTOR");
        // Each submitted task blocks on this latch until the finally block releases it.
        CountDownLatch gate = new CountDownLatch(1);
        try {
            for (int i = 0; i < 4; i++) {
                pool.submit(() -> {
                    gate.await();
                    return null;
                });
            }
            controller = Robolectric.buildActivity(RankingActivity.class, rankingOfCourSix()).setup();
            RecyclerView animes = controller.get().findViewById(R.id.animes);
            // Waits until row 1 is bound, so its thumbnail load has been asked for before the
            // pause.
            Wait.until(() -> animes.findViewHolderForAdapterPosition(1) != null);
            controller.pause();
        } finally {
            // Released in finally, so a failing wait never leaves the shared pool's threads
            // blocked for later tests.
            gate.countDown();
        }
        // The wait below only ends once row 1 shows a bitmap, so the resume must have asked for
        // the thumbnail again.
        controller.resume();
        // Row 1 is 16 からくり時計塔; it stays in view, so only the resume can ask again.
        RecyclerView animes = controller.get().findViewById(R.id.animes);
        Wait.until(() -> {
            ImageView image = animes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.anime_image);
            return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
        });
    }

    @Test
    public void twitterShareCarriesTheImageOrOffersTheStore() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        open();
        // The same TOP5 flow through the post button ends in a send intent aimed at one package,
        // with the PNG attached as its stream.
        makeImage(R.id.post_twitter, "TOP5");
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.twitter.android", share.getPackage());
        assertEquals("image/png", share.getType());
        assertEquals("2026年秋アニメのアニメランキング https://play.google.com/store/apps/details?id=jp.renronex.larappneo&hl=ja",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // The path of the stream URI is opened directly as a file to check the written bytes.
        assertPng(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));

        // Without an app for the share intent the user is offered the store page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("Twitter公式アプリがインストールされていないためGoogle Playを開きます。",
                messageAfter(makeImage(R.id.post_twitter, "TOP5")));
        // Turned off again so that the store intent started by the confirm is recorded and not
        // refused for lack of an app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        confirm();
        // Tapping OK on that message opens the store page for the post app's package.
        assertEquals("market://details?id=com.twitter.android", nextStarted().getDataString());
    }

    @Test
    public void imageButtonAsksForStorageFirst() {
        open();
        activity.findViewById(R.id.create_ranking_list_image).performClick();
        // Without the permission, the click asks for it instead of showing the TOP-N choice, so
        // the latest dialog is no AlertDialog.
        assertArrayEquals(new String[] {PERMISSION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Taking this start off the queue lets later nextStarted() calls see only the app's own
        // starts.
        shadowOf(activity).getNextStartedActivity(); // Robolectric's own permission screen

        // Denied for good: the dialog leads to the app's settings.
        activity.onRequestPermissionsResult(1, new String[] {PERMISSION}, new int[] {PackageManager.PERMISSION_DENIED});
        confirm();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:jp.renronex.larappneo", settings.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        // After a real grant the same result leads to the TOP-N choice, and TOP5 ends in the
        // viewer.
        activity.onRequestPermissionsResult(1, new String[] {PERMISSION}, new int[] {PackageManager.PERMISSION_GRANTED});
        choose("TOP5");
        assertEquals("image/*", nextStarted().getType());

        // A grant asked for by the post button goes on into the post, not the save.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSION);
        activity.findViewById(R.id.post_twitter).performClick();
        // The post button's request code is read rather than assumed, so the result goes back to
        // the post flow.
        int postCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(activity).getNextStartedActivity(); // Robolectric's own permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        activity.onRequestPermissionsResult(postCode, new String[] {PERMISSION}, new int[] {PackageManager.PERMISSION_GRANTED});
        choose("TOP5");
        assertEquals(Intent.ACTION_SEND, nextStarted().getAction());
    }

    private static void assertPng(File file) throws IOException {
        byte[] header = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            // A file shorter than four bytes fails this count check before the header is compared.
            assertEquals(4, in.read(header));
        }
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, header);
    }
}
