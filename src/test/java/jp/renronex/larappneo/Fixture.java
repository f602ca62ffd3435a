/*
 * Shared helpers for the screen tests. They seed SQLite through the app's own sync path, start the
 * home screen, read rows out of RecyclerViews, find and tap the app's AlertDialogs, and make PNG
 * files and image rows for the image tests. The list readers first wait until the list has an
 * adapter and no pending layout. They then scroll each position into view, because a RecyclerView
 * only keeps holders for rows it has laid out. The dialog helpers always act on ShadowDialog's
 * latest dialog and idle the main looper after a tap, so the caller must have shown that dialog
 * first.
 */
package jp.renronex.larappneo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.anime2.CloudSyncManager;
import app.schedule.SyncView;
import jp.renronex.larappneo.data.LarImage;
import jp.renronex.larappneo.view.MainActivity;

/** Shared steps of the screen tests: master data in SQLite, list rows and the app's dialogs. */
final class Fixture {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private Fixture() {
    }

    /** Fills SQLite from the sample tree through the app's own data version check and fetch. */
    static void loadMasterData() {
        // A one-element array lets the lambda set a flag that this method can read, since a lambda
        // may only capture effectively final locals.
        boolean[] done = {false};
        // The proxy answers every SyncView callback with null and only looks at the name of the
        // finish callback.
        SyncView view = (SyncView) Proxy.newProxyInstance(SyncView.class.getClassLoader(),
                new Class<?>[] {SyncView.class}, (proxy, method, args) -> {
                    // The |= keeps the flag true once onUpdateFinished has been seen, whatever
                    // callbacks come after it.
                    done[0] |= method.getName().equals("onUpdateFinished");
                    return null;
                });
        CloudSyncManager manager = new CloudSyncManager(view, RuntimeEnvironment.getApplication());
        // The check and the fetch it leads to report their end to the proxy, and the wait below
        // returns only after onUpdateFinished.
        manager.checkServerDataVersion();
        Wait.until(() -> done[0]);
        // The fetch holds the manager weakly, so it must stay reachable until it has finished.
        Reference.reachabilityFence(manager);
    }

    /**
     * Starts the home screen and waits until its start has stored the master data. Notifications
     * are allowed first, so the start leaves no permission request pending.
     */
    static ActivityController<MainActivity> startMain() {
        // The grant goes into the shadow application before setup, so the activity's own
        // permission check already sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The wait ends only once data_version_key reads 3; it reads 0 while nothing has been
        // stored.
        Wait.until(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("data_version_key", 0) == 3);
        // Lets the work queued by the start run out before the test touches the screen.
        Wait.settle();
        return controller;
    }

    /** FileProvider keeps the roots it resolved first, but each test has its own external dir. */
    static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Waits for the list's rows, then returns the given text of every row in list order. */
    static List<String> texts(RecyclerView list, int textId) {
        // Rows are read only after the adapter is set and no layout is pending; otherwise the item
        // count or the holders could still show the list before its data arrived.
        Wait.until(() -> list.getAdapter() != null && !list.isLayoutRequested());
        List<String> texts = new ArrayList<>();
        // Each position goes through row(), so rows below the first screen are scrolled in before
        // their text is read; an empty adapter gives an empty list.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Titles of the list's shown rows in list order; rows hidden by a filter are left out. */
    static List<String> titles(RecyclerView list) {
        // Uses the same wait as texts().
        Wait.until(() -> list.getAdapter() != null && !list.isLayoutRequested());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // A row counts only when it is VISIBLE, so INVISIBLE and GONE rows are both skipped.
            if (row.getVisibility() == View.VISIBLE) {
                titles.add(((TextView) row.findViewById(R.id.title_text)).getText().toString());
            }
        }
        return titles;
    }

    /** The row at a position, scrolled into view as a user would. */
    static View row(RecyclerView list, int position) {
        // Scrolling makes the list lay out a holder for the position; without it, an off-screen
        // position would give null below.
        list.scrollToPosition(position);
        Wait.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        // The holder is looked up again because the wait's lambda cannot hand out what it found.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Every row of the screen's sectioned list, each bound by the screen's own adapter. */
    static List<View> rows(Activity activity) {
        // Unlike row(), this creates and binds a fresh holder for each position straight through
        // the adapter. No scrolling or layout is needed, and the views are not attached to the
        // list. It reads the adapter as it stands at the call, with no wait.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The view type is taken per position, so each row is inflated with its own layout.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The section name, the anime title or the "nothing" text of a row. */
    static String label(View row) {
        // The ids are tried in this order and the first one present wins; a row with none of them
        // fails the test.
        for (int id : new int[] {R.id.sectionText, R.id.title_text, R.id.nothingText}) {
            TextView text = row.findViewById(id);
            if (text != null) {
                return text.getText().toString();
            }
        }
        throw new AssertionError("unknown row");
    }

    /**
     * Returns the first row whose label equals the text exactly, so a section and an anime with
     * the same name resolve to whichever comes first; no match fails the test.
     */
    static View rowOf(Activity activity, String title) {
        for (View row : rows(activity)) {
            if (label(row).equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Every view of the type below root, in layout order. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        // Walks depth-first with the parent before its children, so the root itself is included
        // when it matches; a root that is not a ViewGroup yields at most itself.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The dialog the app showed last, as the AppCompat AlertDialog it builds. */
    static AlertDialog dialog() {
        // The cast fails with ClassCastException if the latest dialog is not an AppCompat
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Message of the latest dialog.
     */
    static String message() {
        return message(dialog());
    }

    static String message(AlertDialog dialog) {
        // android.R.id.message is the TextView in which AlertDialog shows its message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps OK; the dialog delivers the click through a message on the main looper. */
    static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without idling, the click and whatever it shows would not have run by the time the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps OK on the shown dialog and returns the message of the dialog the app shows next. */
    static String okThenMessage() {
        // The shown dialog is kept before the tap so that nextMessage can tell the new dialog from
        // it.
        AlertDialog shown = dialog();
        confirm();
        return nextMessage(shown);
    }

    /** Waits for a dialog other than the given one and returns its message. */
    static String nextMessage(Dialog before) {
        // Compares by identity, so the wait ends at the first dialog object other than the one
        // held before the action.
        Wait.until(() -> ShadowDialog.getLatestDialog() != before);
        return message(dialog());
    }

    /** A red PNG of the given width, three pixels high, in the app's cache dir. */
    static File png(String name, int width) throws IOException {
        // Only the width varies, so tests tell images apart by it: png("a", 6) gives a 6 by 3
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Puts a plain file where the app's Pictures folder was, so no image can be written there. */
    static void replacePicturesWithAFile() throws IOException {
        // getExternalFilesDir creates the folder when it is missing, so it can be emptied here.
        // Files.delete needs the folder emptied before it can remove it.
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        for (File file : pictures.listFiles()) {
            Files.delete(file.toPath());
        }
        Files.delete(pictures.toPath());
        // A regular file at the folder's path makes any later write into Pictures fail, which the
        // ranking test expects to see reported.
        Files.createFile(pictures.toPath());
    }

    /** An image row of cour 6 for the anime, with only its medium image set. */
    static LarImage image(int animeId, String medium) {
        // Only the id, the cour and the medium image get real values; the other text fields are
        // empty strings, not null.
        LarImage image = new LarImage();
        image.setId(animeId);
        image.setCoursId(6);
        image.setTitle("");
        image.setLink("");
        image.setSmall("");
        image.setMedium(medium);
        image.setLarge("");
        return image;
    }

    /** Taps the item of the latest list dialog whose label ends with the text. */
    static void choose(String label) {
        AlertDialog dialog = dialog();
        // Items are matched by suffix and the first match wins, so "TOP5" picks an item ending in
        // TOP5 and never one ending in TOP10.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (dialog.getListView().getAdapter().getItem(i).toString().endsWith(label)) {
                // The position is passed as both the position and the id, with no row view.
                dialog.getListView().performItemClick(null, i, i);
                // The looper is idled so that the work of the choice has run before return.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }
}
