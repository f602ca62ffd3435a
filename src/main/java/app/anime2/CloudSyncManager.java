/*
 * Keeps local anime master data in line with the Firebase Realtime Database and moves the user's
 * own data (favorites, rankings, schedule, times, memos) to and from the server or a local backup
 * file. Master data follows checkServerDataVersion, then fetchServerData, then
 * ApplyServerDataTask: it compares the server version with the stored one, re-reads the master
 * node when they differ, rebuilds the SQLite tables and stores the new version. User data goes out
 * through saveToServer or exportBackup and comes back through loadFromServer or importBackup. Each
 * public action starts a task that holds this manager through a WeakReference and runs one worker
 * on a new single-thread executor. The worker posts its outcome to the main looper, and every
 * outcome reaches the user through the SyncView.
 */
package app.anime2;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import app.anime.BackupManager;
import app.anime.FavoritePrefs;
import app.anime.FirebaseRefs;
import app.anime.LarDbHelper;
import app.anime.MemoStore;
import app.anime.RankingPrefsStore;
import app.anime.ScheduleStore;
import app.anime.TimeStore;

import util.AppLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.renronex.larappneo.R;
import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.AnimeTime;
import jp.renronex.larappneo.data.Backup;
import jp.renronex.larappneo.data.LarAnime;
import jp.renronex.larappneo.data.LarCours;
import jp.renronex.larappneo.data.LarImage;

import app.schedule.SyncView;

/**
 * DB同期やFirebase接続を担うクラスです。
 */
public class CloudSyncManager {

    /**
     * Log tag for every AppLog call here, including those made from the nested workers and
     * Firebase listeners.
     */
    private static final String TAG = CloudSyncManager.class.getSimpleName();

    /**
     * Receives every user-facing outcome: dialogs, toasts, permission requests, the loading state
     * and the loaded cour list.
     */
    private final SyncView view;
    private final Context context;
    /**
     * Local SQLite helper for the cour, anime and image tables; ApplyServerDataTask empties and
     * refills it, and the save and export paths read its cour list to build ranking keys.
     */
    private final LarDbHelper animeDb;
    private final FavoritePrefs favorites;
    /**
     * Source of the Realtime Database references used here: the version node, the master node and
     * the per-user node.
     */
    private final FirebaseRefs firebase;
    private final FirebaseAuth auth;
    private final BackupManager exporter;
    private final RankingPrefsStore rankings;
    private final ScheduleStore schedules;
    private final TimeStore times;
    private final MemoStore memos;

    /**
     * Builds every store from the same context; no network or database work starts until a public
     * method is called.
     */
    public CloudSyncManager(SyncView view, Context context) {
        this.view = view;
        this.context = context;
        animeDb = new LarDbHelper(context);
        favorites = new FavoritePrefs(context);
        firebase = new FirebaseRefs(context);
        auth = FirebaseAuth.getInstance();
        exporter = new BackupManager(context);
        rankings = new RankingPrefsStore(context);
        schedules = new ScheduleStore(context);
        times = new TimeStore(context);
        memos = new MemoStore(context);
    }

    /**
     * Compares the server version with the int stored under "data_version_key", which reads as 0
     * when nothing is stored. With server version 5 and nothing stored, 0 != 5 gives true and a
     * full fetch follows; equal values skip the fetch.
     */
    private boolean isDataVersionChanged(int serverDataVersion) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int savedDataVersion = settings.getInt("data_version_key", 0);
        AppLog.info(TAG, "server data version: " + serverDataVersion);
        AppLog.info(TAG, "local data version: " + savedDataVersion);

        return savedDataVersion != serverDataVersion;
    }

    /**
     * Accepts a node that arrives either as a List or as a HashMap; for a HashMap it returns the
     * values in the map's iteration order. Any other non-null type must already be a List or the
     * cast throws ClassCastException, and null passes through as null.
     */
    private static List toList(Object obj) {
        if (obj instanceof HashMap) {
            HashMap map = (HashMap) obj;
            return new ArrayList(map.values());
        } else {
            return (List) obj;
        }
    }

    /**
     * Written with apply(), so the disk write happens asynchronously. applyData calls this only
     * after all three inserts have returned, so if an insert throws, the old version stays and the
     * next check fetches again.
     */
    private void saveDataVersion(int version) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("data_version_key", version);
        editor.apply();
    }

    /**
     * Firebaseからデータを取得します。
     */
    private void fetchServerData() {

        // Reads the master node once and hands the snapshot to ApplyServerDataTask, so parsing and
        // SQLite writes run on a worker thread rather than in this callback; a cancelled read is
        // only logged.
        firebase.getMasterProRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                new ApplyServerDataTask(CloudSyncManager.this).start(dataSnapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                AppLog.error(TAG, databaseError.getMessage());
            }
        });
    }

    /**
     * The animes node is a list of groups, and each group is itself a list or a map of anime maps,
     * flattened here through toList. Null groups and null entries are skipped. A missing field
     * makes get(...).toString() throw a NullPointerException, which ends the whole pass. All rows
     * are collected first and inserted with a single insertAnimes call.
     */
    private void saveAnimes(SQLiteDatabase db, List<Object> dataList) {

        List<LarAnime> larAnimes = new ArrayList<>();
        for (Object group : dataList) {

            if (group == null) {
                continue;
            }

            for (Object element : toList(group)) {

                if (element == null) {
                    continue;
                }

                Map map = (Map)element;
                LarAnime larAnime = new LarAnime();
                // Ids go through toString before parsing, so a number and a numeric string both
                // work: a stored value 12 becomes "12" and then 12.
                larAnime.setId(Integer.valueOf(map.get("id").toString()));
                larAnime.setCoursId(Integer.valueOf(map.get("courId").toString()));
                larAnime.setTitle(map.get("title").toString());
                larAnime.setOfficialWebTitle(map.get("officialWebTitle").toString());
                larAnime.setOfficialWebUrl(map.get("officialWebUrl").toString());
                larAnime.setWikipediaTitle(map.get("wikipediaTitle").toString());
                larAnime.setWikipediaUrl(map.get("wikipediaUrl").toString());
                larAnimes.add(larAnime);
                AppLog.debug(TAG, "animeId: " + larAnime.getId());
            }
        }
        animeDb.insertAnimes(db, larAnimes);
    }

    /**
     * Unlike animes and images, cours arrive as a flat list of maps with no grouping level. A
     * ParseException skips only that cour, but a missing field throws a NullPointerException,
     * which the catch does not handle.
     */
    private void saveCours(SQLiteDatabase db, List<Map<String, Object>> dataList) {

        List<LarCours> larCours = new ArrayList<>();
        for (Map<String, Object> element : dataList) {
            try {

                if (element == null) {
                    continue;
                }

                LarCours larCour = new LarCours();
                larCour.setId(Integer.valueOf(element.get("id").toString()));
                larCour.setName(element.get("name").toString());
                // The date must use the "yyyy/MM/dd" pattern. It is parsed in the device's default
                // time zone, so the stored value is the epoch milliseconds of local midnight on
                // that day.
                Date date = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).parse(element.get("televisionTime").toString());
                larCour.setTelevisionTime(date.getTime());
                larCours.add(larCour);
                AppLog.debug(TAG, "courId: " + larCour.getId());
            } catch (ParseException e) {
                // Only the cour with the unreadable date is left out; the others are still saved.
                e.printStackTrace();
            }
        }
        // One insert call for every cour parsed in the loop.
        animeDb.insertCours(db, larCours);
    }

    /**
     * Uses the same two-level group layout as saveAnimes, but each row's id is read from the
     * "animeId" key, so an image row carries the id of the anime it belongs to.
     */
    private void saveImages(SQLiteDatabase db, List<Object> dataList) {

        List<LarImage> larImages = new ArrayList<>();
        for (Object group : dataList) {

            if (group == null) {
                continue;
            }

            for (Object element : toList(group)) {

                if (element == null) {
                    continue;
                }

                Map map = (Map)element;
                LarImage larImage = new LarImage();
                larImage.setId(Integer.parseInt(map.get("animeId").toString()));
                larImage.setCoursId(Integer.parseInt(map.get("courId").toString()));
                larImage.setTitle(map.get("title").toString());
                larImage.setLink(map.get("link").toString());
                larImage.setSmall(map.get("small").toString());
                larImage.setMedium(map.get("medium").toString());
                larImage.setLarge(map.get("large").toString());
                larImages.add(larImage);
                AppLog.debug(TAG, "imageId: " + larImage.getId());
            }
        }
        // One insert call for every image collected across all groups.
        animeDb.insertImages(db, larImages);
    }

    /**
     * 匿名ユーザーかどうか判定します。
     * @return 匿名ユーザーならtrue,そうでないならfalse
     */
    public boolean isAnonymousUser() {

        // A signed-out state returns false, so callers that need a real account also check
        // isSignedIn, as the server workers do. The loop stops at the first provider entry whose
        // id is not "firebase". An account that also has, say, a "google.com" entry returns false;
        // an account whose only entries are "firebase", or that has none, returns true.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {

            boolean isAnonymous = true;
            for (UserInfo userInfo : auth.getCurrentUser().getProviderData()) {
                if (!userInfo.getProviderId().equals("firebase")) {
                    isAnonymous = false;
                    break;
                }
            }

            return isAnonymous;
        }
        return false;
    }

    /**
     * ログイン済みかどうかを取得します。
     * @return ログイン済みならtrue
     */
    public boolean isSignedIn() {
        // An anonymous session also counts as signed in here.
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * パーミッションが許可されているか確認し、
     * 未許可なら許可を求めます。
     * @param permission 許可したいパーミッションのキー
     * @param requestCode 許可要求に使うリクエストコード
     * @return アクセス許可済みならtrue
     */
    public boolean checkOrRequestPermission(String permission, int requestCode) {
        // Returns immediately. When the permission is missing, the request goes to the view and
        // the caller gets false, so the action has to be retried once the permission result
        // arrives.
        int checkPermission = ContextCompat.checkSelfPermission(context, permission);
        if (checkPermission != PERMISSION_GRANTED) {
            view.requestPermission(permission, requestCode);
            return false;
        }
        return true;
    }

    /**
     * サーバーからデータを取得します。
     */
    public void loadFromServer() {
        // Returns at once; the restore and its dialogs follow asynchronously.
        new LoadFromServerTask(this).start();
    }

    public void loadCours() {
        // Reads every cour from the local database off the main thread and hands the list to
        // view.onCoursesLoaded on the main thread.
        new LoadCoursTask(this).start();
    }

    /**
     * 匿名でサインインします。
     */
    public void signInAnonymously() {

        // The listener runs when Firebase finishes the sign-in, not on a worker started by this
        // manager.
        auth.signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        // On failure only a warning is logged and the view is not told.
                        // onDataRefreshed is the only view callback and fires only on success.
                        if (task.isSuccessful()) {
                            AppLog.debug(TAG, "linkWithCredential:success");
                            // Read after success, so the user id is logged from the newly created
                            // anonymous session.
                            FirebaseUser user = auth.getCurrentUser();
                            AppLog.debug("user", "user: " + user.getUid());
                            view.onDataRefreshed();
                        } else {
                            AppLog.warn(TAG, "linkWithCredential:failure");
                        }
                    }
                });
    }

    /**
     * サーバー上にデータを保存します。
     */
    public void saveToServer() {
        // Returns at once; the outcome dialog comes later from a Firebase callback.
        new SaveToServerTask(this).start();
    }

    /**
     * サーバーからデータバージョンを取得し、
     * データに変更があればサーバーからデータを取得します。
     */
    public void checkServerDataVersion() {

        // The version node must hold a digit string readable as String.class. A missing value
        // gives null, and parseInt(null) throws a NumberFormatException inside this callback. When
        // the versions match, nothing is shown and nothing is fetched.
        firebase.getVersionRef().addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                int version = Integer.parseInt(dataSnapshot.getValue(String.class));
                if (isDataVersionChanged(version)) {

                    // Shown before the fetch; ApplyServerDataWorker.notifyDone later calls
                    // view.onUpdateFinished to end this state.
                    view.showLoadingDialog();

                    fetchServerData();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                AppLog.error(TAG, databaseError.getMessage());
            }
        });
    }

    /**
     * バックアップをエクスポートします。
     */
    public void exportBackup() {
        // Builds the backup off the main thread and reports the saveBackup result code through the
        // view.
        new ExportBackupTask(this).start();
    }

    /**
     * バックアップをインポートします。
     */
    public void importBackup() {
        // Restores off the main thread and reports the restoreBackup result code through the view.
        new ImportBackupTask(this).start();
    }

    /**
     * The WeakReference keeps a pending worker from holding the manager, and through it the view
     * and context, alive. start creates a fresh single-thread executor for each call and shuts it
     * down right after submit; the submitted worker still runs, but no more work is accepted.
     */
    private static class LoadFromServerTask {

        private final WeakReference<CloudSyncManager> owner;

        private LoadFromServerTask(CloudSyncManager owner) {
            this.owner = new WeakReference<>(owner);
        }

        public void start() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new LoadFromServerWorker());
            executor.shutdown();
        }

        /**
         * run computes the result on the executor thread, stores it in a field, then posts
         * deliverResult to a main-looper Handler, so onResult always touches the view on the main
         * thread.
         */
        private class LoadFromServerWorker implements Runnable {

            int result;
            Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                result = computeResult();
                handler.post(this::deliverResult);
            }

            private void deliverResult() {
                onResult(result);
            }

            /**
             * Codes: -1 when the manager has already been collected, 3 when the user is not signed
             * in or is anonymous, 4 once the server read has been started. A 4 does not mean the
             * data was restored; that outcome is reported later by the listener below.
             */
            protected Integer computeResult() {
                CloudSyncManager manager = owner.get();
                if (manager == null) {
                    return -1;
                }

                if (!manager.isSignedIn() || manager.isAnonymousUser()) {
                    return 3;
                }

                // ユーザー固有のIDを取得
                String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                // Reads the same users/<uid>/lastBackup node that SaveToServerTask writes.
                manager.firebase.getUsersProRef().child(userId).child("lastBackup")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                CloudSyncManager manager = owner.get();
                                if (manager == null) {
                                    return;
                                }

                                // Checks two levels, the lastBackup map and its "data" child. If
                                // either is missing or empty, the no-data dialog is shown and
                                // nothing local is changed.
                                Map map = (Map) dataSnapshot.getValue();
                                if (map == null || map.isEmpty()) {
                                    manager.view.showDialog("メッセージ", manager.context.getString(R.string.load_from_server_no_data_error_message), null);
                                    return;
                                }
                                Map data = (Map) map.get("data");
                                if (data == null || data.isEmpty()) {
                                    manager.view.showDialog("メッセージ", manager.context.getString(R.string.load_from_server_no_data_error_message), null);
                                    return;
                                }

                                // Converting to a set collapses duplicates, for example [3, 5, 3]
                                // becomes {3, 5}.
                                List favoriteList = (List) data.get("favorite");
                                if (favoriteList != null) {
                                    HashSet favoriteIdSet = new HashSet<>(favoriteList);
                                    manager.favorites.saveFavoriteIds(favoriteIdSet);
                                }

                                // Stored as-is, so the "ranking_key_<cour id>" and
                                // "ranking_key_ALL" keys written by the save path come back
                                // unchanged.
                                Map ranking = (Map) data.get("ranking");
                                if (ranking != null) {
                                    manager.rankings.saveRankingMap(ranking);
                                }

                                // The generic map is written to JSON and read back as
                                // AnimeSchedule to turn it into the typed class. An IOException
                                // skips only the schedule; the remaining sections are still
                                // restored.
                                Map scheduleBackup = (Map) data.get("scheduleBackup");
                                if (scheduleBackup != null) {
                                    ObjectMapper objectMapper = new ObjectMapper();
                                    try {
                                        String json = objectMapper.writeValueAsString(scheduleBackup);
                                        AnimeSchedule s = objectMapper.readValue(json, AnimeSchedule.class);
                                        manager.schedules.saveSchedule(s);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Runs after the schedule section, so loadSchedule below returns
                                // the schedule that was just restored whenever one was present.
                                Map timeBackup = (Map) data.get("timeBackup");
                                if (timeBackup != null) {
                                    ObjectMapper objectMapper = new ObjectMapper();
                                    try {
                                        String json = objectMapper.writeValueAsString(timeBackup);
                                        AnimeTime t = objectMapper.readValue(json, AnimeTime.class);

                                        // The restored time data and the current schedule both go
                                        // to removeStaleTimes before the time data is saved.
                                        AnimeSchedule s = manager.schedules.loadSchedule();
                                        manager.times.removeStaleTimes(t, s);

                                        manager.times.saveTime(t);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Memos are handed to the store as the raw map Firebase returned.
                                Map memoBackup = (Map) data.get("memoBackup");
                                if (memoBackup != null) {
                                    manager.memos.saveMemos(memoBackup);
                                }

                                // Reached even when the schedule or time conversion failed,
                                // because those failures are only printed.
                                manager.view.showDialog("取得完了", manager.context.getString(R.string.load_from_server_success_message), null);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                AppLog.error(TAG, databaseError.getMessage());
                                CloudSyncManager manager = owner.get();
                                if (manager == null) {
                                    return;
                                }
                                manager.view.showDialog("エラー", "予期せぬエラーが発生しました。", null);
                            }
                        });
                // Returned as soon as the listener is registered, before any data arrives.
                return 4;
            }

            /**
             * -1 comes only when the reference was already cleared, and a cleared WeakReference
             * stays cleared, so for -1 this returns before the switch. For 4 the listener owns the
             * messages, so nothing is shown here.
             */
            protected void onResult(Integer result) {
                CloudSyncManager manager = owner.get();
                if (manager == null) {
                    return;
                }

                switch (result) {
                    case 3:
                        manager.view.showDialog("エラー", "認証に失敗しました。", null);
                        break;
                    case 4:
                        break;
                    default:
                        manager.view.showDialog("エラー", "予期せぬエラーが発生しました。", null);
                        break;
                }
            }
        }
    }

    /**
     * Uses the same weak-owner, single-executor, main-thread delivery pattern as
     * LoadFromServerTask.
     */
    private static class SaveToServerTask {

        private final WeakReference<CloudSyncManager> owner;

        private SaveToServerTask(CloudSyncManager owner) {
            this.owner = new WeakReference<>(owner);
        }

        public void start() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new SaveToServerWorker());
            executor.shutdown();
        }

        private class SaveToServerWorker implements Runnable {

            int result;
            Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                result = computeResult();
                handler.post(this::deliverResult);
            }

            private void deliverResult() {
                onResult(result);
            }

            /**
             * Uses the same return codes as the load worker: -1, 3, and 4 once every write and the
             * history read have been issued.
             */
            protected Integer computeResult() {
                CloudSyncManager manager = owner.get();
                if (manager == null) {
                    return -1;
                }

                if (!manager.isSignedIn() || manager.isAnonymousUser()) {
                    return 3;
                }

                // ユーザー固有のIDを取得
                String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                // Copied into a list, the form the load path reads back from data.get("favorite").
                List favoriteIdList = new ArrayList<>(manager.favorites.getFavoriteIds());
                // 全クールランキングを取得
                Map ranking = new HashMap();

                // Keys are "ranking_key_" plus the cour id, so cour 7 gives "ranking_key_7". With
                // no cours in the local database, only "ranking_key_ALL" is written.
                List<LarCours> allCours = manager.animeDb.getAllCours();
                for (LarCours cours : allCours) {
                    List targetRanking = manager.rankings.loadRanking(String.valueOf(cours.getId()));
                    ranking.put("ranking_key_" + cours.getId(), targetRanking);
                }
                List allRanking = manager.rankings.loadAllRanking();
                ranking.put("ranking_key_ALL", allRanking);

                AnimeSchedule schedule = manager.schedules.loadSchedule();
                AnimeTime time = manager.times.loadTime();
                Date now = new Date();
                // A fixed-width 17-digit stamp in the default time zone, so sorting the strings
                // gives time order; the history pruning below depends on this.
                String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.JAPAN).format(now);
                Map<String, String> memos = manager.memos.getAllMemos();

                // Each field is a separate setValue call and none of the returned tasks is
                // awaited, so the writes are not one atomic update.
                DatabaseReference ref = manager.firebase.getUsersProRef().child(userId).child("lastBackup");

                ref.child("data").child("favorite").setValue(favoriteIdList);
                ref.child("data").child("ranking").setValue(ranking);
                ref.child("data").child("scheduleBackup").setValue(schedule);
                ref.child("data").child("timeBackup").setValue(time);
                ref.child("data").child("memoBackup").setValue(memos);
                ref.child("createdAt").setValue(stamp);


                // The same payload is also written under historyBackup/<stamp>; its createdAt uses
                // the same stamp as lastBackup.
                DatabaseReference historyRef = manager.firebase.getUsersProRef().child(userId).child("historyBackup");

                historyRef.child(stamp).child("data").child("favorite").setValue(favoriteIdList);
                historyRef.child(stamp).child("data").child("ranking").setValue(ranking);
                historyRef.child(stamp).child("data").child("scheduleBackup").setValue(schedule);
                historyRef.child(stamp).child("data").child("timeBackup").setValue(time);
                historyRef.child(stamp).child("data").child("memoBackup").setValue(memos);
                historyRef.child(stamp).child("createdAt").setValue(stamp);

                // Firebaseで取得したmapを降順（逆順）にソート
                historyRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        CloudSyncManager manager = owner.get();
                        if (manager == null) {
                            return;
                        }

                        List<String> stamps = new ArrayList<>();
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            stamps.add(data.getKey());
                        }
                        // Fixed-width stamps make the reversed string order newest first.
                        Collections.sort(stamps, Collections.reverseOrder());

                        // 新しい順に4件を残し、それ以外は削除
                        if (stamps.size() > 4) {
                            List<String> oldStamps = stamps.subList(4, stamps.size());
                            for (String key : oldStamps) {
                                historyRef.child(key).removeValue();
                            }
                        }

                        // Shown from this history read callback; the setValue calls above are not
                        // checked here.
                        manager.view.showDialog("保存完了", manager.context.getString(R.string.save_to_server_success_message), null);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        AppLog.error(TAG, databaseError.getMessage());

                        CloudSyncManager manager = owner.get();
                        if (manager == null) {
                            return;
                        }
                        manager.view.showDialog("エラー", "予期せぬエラーが発生しました。", null);
                    }
                });
                // Returned once the writes and the history read have been issued; the outcome
                // dialog comes from the callback above.
                return 4;
            }

            /**
             * Here -1 falls through to the generic dialog only if the manager were still
             * reachable, which the early return rules out. 3 shows the auth error and 4 shows
             * nothing, because the listener reports.
             */
            protected void onResult(Integer result) {
                CloudSyncManager manager = owner.get();
                if (manager == null) {
                    return;
                }
                switch (result) {
                    case -1:
                        break;
                    case 3:
                        manager.view.showDialog("エラー", "認証に失敗しました。", null);
                        return;
                    case 4:
                        return;
                }
                manager.view.showDialog("エラー", "予期せぬエラーが発生しました。", null);
            }
        }
    }

    /**
     * Runs BackupManager.restoreBackup off the main thread using the same weak-owner pattern.
     */
    private static class ImportBackupTask {

        private WeakReference<CloudSyncManager> owner;

        private ImportBackupTask(CloudSyncManager owner) {
            this.owner = new WeakReference<>(owner);
        }

        public void start() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new ImportBackupWorker());
            executor.shutdown();
        }

        private class ImportBackupWorker implements Runnable {

            int result;
            Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                result = computeResult();
                handler.post(this::deliverResult);
            }

            private void deliverResult() {
                onResult(result);
            }

            /**
             * Returns the restoreBackup code unchanged; onResult treats 0 as a missing file, 4 as
             * success and any other value as an unexpected error.
             */
            protected Integer computeResult() {
                CloudSyncManager manager = owner.get();
                if (manager == null) {
                    return -1;
                }

                return manager.exporter.restoreBackup();
            }

            protected void onResult(Integer result) {
                CloudSyncManager manager = owner.get();
                if (manager == null) {
                    return;
                }
                switch (result) {
                    case 0:
                        // The message names the app's external files directory, the place the
                        // restore looked in.
                        manager.view.showDialog("エラー", "[" + manager.context.getExternalFilesDir(null).getPath() + "]にファイルが見つかりません。", null);
                        break;
                    case 4:
                        manager.view.showToast("インポートが完了しました");
                        break;
                    default:
                        manager.view.showDialog("エラー", "予期せぬエラーが発生しました。", null);
                        break;
                }
            }
        }
    }

    /**
     * Writes the local Backup through BackupManager off the main thread.
     */
    private static class ExportBackupTask {

        private final WeakReference<CloudSyncManager> owner;

        private ExportBackupTask(CloudSyncManager owner) {
            this.owner = new WeakReference<>(owner);
        }

        public void start() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new ExportBackupWorker());
            executor.shutdown();
        }

        private class ExportBackupWorker implements Runnable {

            Integer result;
            Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                result = computeResult();
                handler.post(this::deliverResult);
            }

            private void deliverResult() {
                onResult(result);
            }

            /**
             * Gathers the same content as the server save: favorites, the per-cour and ALL ranking
             * map, the schedule, the time data and the memos. It then returns the code from
             * saveBackup.
             */
            protected Integer computeResult() {
                CloudSyncManager manager = owner.get();
                if (manager == null) {
                    return -1;
                }

                Backup backup = new Backup();
                // The favorite ids are stored as returned by getFavoriteIds, without the list copy
                // used for the server.
                backup.setFavorite(manager.favorites.getFavoriteIds());

                // 全クールランキングを取得
                Map ranking = new HashMap();

                List<LarCours> allCours = manager.animeDb.getAllCours();
                for (LarCours cours : allCours) {
                    List targetRanking = manager.rankings.loadRanking(String.valueOf(cours.getId()));
                    ranking.put("ranking_key_" + cours.getId(), targetRanking);
                }
                List allRanking = manager.rankings.loadAllRanking();
                ranking.put("ranking_key_ALL", allRanking);
                backup.setRanking(ranking);
                backup.setAnimeSchedule(manager.schedules.loadSchedule());
                backup.setAnimeTime(manager.times.loadTime());
                backup.setMemos(manager.memos.getAllMemos());

                return manager.exporter.saveBackup(backup);
            }

            /**
             * 4 reports success with the export directory path, 1 is shown as zero favorites, 2 as
             * an SD write failure, and -1 or any other code as an unexpected error.
             */
            protected void onResult(Integer result) {
                CloudSyncManager manager = owner.get();
                if (manager == null) {
                    return;
                }

                switch (result) {
                    case -1:
                        manager.view.showDialog("エラー", "予期せぬエラーが発生しました。", null);
                        return;
                    case 4:
                        manager.view.showDialog("エクスポート完了", manager.context.getString(R.string.export_success_message, manager.context.getExternalFilesDir(null).getPath()), null);
                        return;
                    case 1:
                        manager.view.showDialog("エラー", "お気に入りが0件のためエクスポート出来ません。", null);
                        return;
                    case 2:
                        manager.view.showDialog("エラー", "SDへの書き込みに失敗しました。", null);
                        return;
                }
                manager.view.showDialog("エラー", "予期せぬエラーが発生しました。", null);
            }
        }
    }

    /**
     * Loads the cour list from the local database and delivers it to the view on the main thread.
     */
    private static class LoadCoursTask {

        private final WeakReference<CloudSyncManager> owner;

        private LoadCoursTask(CloudSyncManager owner) {
            this.owner = new WeakReference<>(owner);
        }

        public void start() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new LoadCoursWorker());
            executor.shutdown();
        }

        private class LoadCoursWorker implements Runnable {

            List<LarCours> courses;
            Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                courses = computeResult();
                handler.post(this::deliverResult);
            }

            private void deliverResult() {
                onResult(courses);
            }

            /**
             * An empty list stands in when the manager is gone; onResult then finds the reference
             * cleared and shows nothing.
             */
            protected List<LarCours> computeResult() {
                CloudSyncManager manager = owner.get();
                if (manager != null) {
                    return manager.animeDb.getAllCours();
                }
                return new ArrayList<>();
            }

            /**
             * Runs on the main thread through the Handler post made in run.
             */
            protected void onResult(List<LarCours> courses) {
                CloudSyncManager manager = owner.get();
                if (manager != null) {
                    manager.view.onCoursesLoaded(courses);
                }
            }
        }
    }

    /**
     * start stores the snapshot before submitting, and executor submission orders that write
     * before the worker runs, so the worker reads the snapshot from its own thread.
     */
    private static class ApplyServerDataTask {

        private final WeakReference<CloudSyncManager> owner;
        private DataSnapshot snapshot;

        private ApplyServerDataTask(CloudSyncManager owner) {
            this.owner = new WeakReference<>(owner);
        }

        public void start(DataSnapshot snapshot) {
            this.snapshot = snapshot;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new ApplyServerDataWorker());
            executor.shutdown();
        }

        private class ApplyServerDataWorker implements Runnable {

            Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                // If applyData throws, the exception stays inside the executor's Future, but the
                // post still runs, so the view leaves its updating state.
                try {
                    applyData();
                } finally {
                    handler.post(this::notifyDone);
                }
            }

            /**
             * The master map must hold "cours", "animes", "images" and "dataInfo". The order is
             * clear, insert cours, animes and images, then save the version, so the version is
             * stored only after every insert has returned.
             */
            protected Void applyData() {
                CloudSyncManager manager = owner.get();
                if (manager != null) {

                    // Clearing first means rows removed on the server do not stay behind locally;
                    // until the inserts finish, the tables are empty.
                    manager.animeDb.clearAllTables();

                    SQLiteDatabase db = manager.animeDb.getReadableDatabase();

                    Map masterMap = (Map) snapshot.getValue();

                    manager.saveCours(db, (List<Map<String, Object>>) masterMap.get("cours"));

                    manager.saveAnimes(db, (List<Object>) masterMap.get("animes"));

                    // Only the images node goes through toList at the top level, so it may arrive
                    // as a list or a map; cours and animes are cast to List directly.
                    manager.saveImages(db, toList(masterMap.get("images")));

                    Map dataInfoMap = (Map) masterMap.get("dataInfo");
                    // The version is cast to String, so dataInfo.version must be stored as a digit
                    // string, the same form checkServerDataVersion reads from the version node.
                    manager.saveDataVersion(Integer.parseInt((String) dataInfoMap.get("version")));
                }
                return null;
            }

            /**
             * Always posted from run's finally block, so the loading state started in
             * checkServerDataVersion ends even when applyData failed.
             */
            protected void notifyDone() {
                CloudSyncManager manager = owner.get();
                if (manager != null) {
                    manager.view.onUpdateFinished();
                }
            }
        }
    }
}
