/*
 * Lets the sync code drive the screen: it shows dialogs with a click listener, toasts and a
 * loading dialog, signals refresh and update completion, and hands over the cour list.
 */
package app.schedule;

import android.content.DialogInterface;

import java.util.List;

import jp.renronex.larappneo.data.LarCours;

/**
 * View of CloudSyncManager: the main screen.
 */
public interface SyncView {
    void requestPermission(String permission, int requestCode);

    void onDataRefreshed();

    void showLoadingDialog();

    void onUpdateFinished();

    void showDialog(String title, String message, DialogInterface.OnClickListener listener);

    void showToast(String message);

    void onCoursesLoaded(List<LarCours> larCoursList);
}
