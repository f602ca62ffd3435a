/*
 * Backs one cour's ranking screen behind RankingView2. Favorites and the saved order are read and
 * written by direct calls to the prefs stores. The ranking list and the exported images come back
 * later, through view callbacks. Database reads and rendering each run on a fresh single-thread
 * executor and post their result to the main looper. The worker objects reach the manager only
 * through a WeakReference, so once the manager has been collected its work is dropped without any
 * callback.
 */
package app.anime2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.anime.ControllerRegistry;
import app.anime.FavoritePrefs;
import app.anime.LarDbHelper;
import app.anime.RankingImageExporter;
import app.anime.RankingPrefsStore;

import app.image.ImageLoadContract;

import app.schedule.RankingView2;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.renronex.larappneo.data.LarAnime;
import jp.renronex.larappneo.data.LarImage;

/**
 * Presenter for one cour's ranking. It keeps favorites and the saved order, loads thumbnails and
 * renders the TOP-N images. Bitmaps return through the registry, which holds this manager as its
 * listener.
 */
public class RankingManager implements ImageLoadContract.BitmapListener {
    private final RankingView2 view;
    private final Context context;
    private final LarDbHelper dbHelper;
    private final FavoritePrefs favoritePrefs;
    private final RankingPrefsStore rankingPrefs;
    private final RankingImageExporter imageExporter;
    private final ControllerRegistry registry;

    public RankingManager(Context context, RankingView2 view) {
        this.context = context;
        this.view = view;
        dbHelper = new LarDbHelper(context);
        favoritePrefs = new FavoritePrefs(context);
        rankingPrefs = new RankingPrefsStore(context);
        imageExporter = new RankingImageExporter(context);
        registry = new ControllerRegistry(context, this);
    }

    @Override
    public void onBitmapLoaded(int id, Bitmap bitmap) {
        // The id passes through unchanged, so the view matches the bitmap to the row it requested
        // under that id in loadThumbnail.
        view.onThumbnailLoaded(id, bitmap);
    }

    public void loadThumbnail(int id, String url) {
        // Returns at once; the bitmap, if any, arrives later through onBitmapLoaded.
        registry.registerHelper(id, url);
    }

    public void cancelTasks() {
        registry.clearAll();
    }

    public Set<String> loadFavoriteIds() {
        return favoritePrefs.getFavoriteIds();
    }

    public void saveFavoriteIds(Set<String> ids) {
        favoritePrefs.saveFavoriteIds(ids);
    }

    /**
     * The order is stored under the cour id, as the anime ids in ranking order.
     */
    public List<String> loadSavedOrder(String courId) {
        return rankingPrefs.loadRanking(courId);
    }

    public void saveRankingOrder(String courId, List<LarAnime> items) {
        // Stored under courId, so loadSavedOrder with the same id reads it back; items must
        // already be in the order to keep.
        rankingPrefs.saveRanking(courId, items);
    }

    /**
     * Loads the cour's anime with their images off the main thread and passes them to
     * view.onRankingLoaded.
     */
    public void fetchRanking(String courId) {
        // Each call creates a new loader and thread, so two quick calls run in parallel and their
        // onRankingLoaded calls may arrive in either order.
        RankingLoader loader = new RankingLoader(this);
        loader.load(courId);
    }

    /**
     * Returns true only if the permission is already granted. Otherwise the view is asked to
     * request it with requestCode, and false is returned.
     */
    public boolean checkPermission(String permission, int requestCode) {
        // A false return means the request is in flight and its answer reaches the view later, so
        // the caller should stop the action rather than wait here.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            view.requestPermission(permission, requestCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the share URL in list order, as AnimeRankingPresenter.requestRanking does, and passes
     * it to view.openUrl.
     */
    public void openRankingMaker(String name, List<LarAnime> rankingList) {
        // Ids are taken in list order, so position 0 comes first in the URL; e.g. ids 12, 7 and 30
        // give the tail 12,7,30.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rankingList.size(); i++) {
            ids.add(String.valueOf(rankingList.get(i).getId()));
        }
        String url = null;
        try {
            // join puts commas only between ids; an empty list gives an empty tail, so the URL
            // ends with the slash.
            String joinedIds = TextUtils.join(",", ids.toArray(new String[0]));
            // Only the name is encoded, since the ids are digits and commas; URLEncoder turns
            // spaces into plus signs, e.g. Spring top becomes Spring+top.
            url = "https://service.example/ranking/"
                    + URLEncoder.encode(name, "utf-8") + "/" + joinedIds;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this catch exists only because encode declares the
            // checked exception.
            e.printStackTrace();
        }
        view.openUrl(url);
    }

    /**
     * Renders the top targetCount items into the app's Pictures directory and reports to
     * view.onImageSaved.
     */
    public void createRankingImage(List<LarAnime> items, int targetCount) {
        // A new task per call, so concurrent exports never share items, targetCount or
        // errorMessage.
        new ImageCreateTask(this, false).start(items, targetCount);
    }

    /**
     * Renders the top targetCount items into the public Pictures directory and reports to
     * view.shareToTwitter.
     */
    public void createTwitterImage(List<LarAnime> items, int targetCount) {
        new ImageCreateTask(this, true).start(items, targetCount);
    }

    /**
     * Holds the manager weakly so a slow database read does not keep it and its view alive; each
     * step re-reads the reference and stops once it is cleared.
     */
    private static class RankingLoader {
        private final WeakReference<RankingManager> managerRef;
        /**
         * Written by load before submit; the worker thread reads it in loadAnimes.
         */
        private String courId;

        private RankingLoader(RankingManager manager) {
            managerRef = new WeakReference<>(manager);
        }

        public void load(String courId) {
            this.courId = courId;
            // shutdown right after submit still runs the queued task, then lets the thread end, so
            // no executor outlives one load.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new RankingLoadTask());
            executor.shutdown();
        }

        private class RankingLoadTask implements Runnable {
            Handler handler;
            List<LarAnime> animes;

            private RankingLoadTask() {
                // Uses the main looper whatever the calling thread, so deliver always runs on the
                // main thread.
                handler = new Handler(Looper.getMainLooper());
            }

            @Override
            public void run() {
                animes = loadAnimes();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(animes);
                    }
                });
            }

            /**
             * Runs on the worker thread. Anime rows and image rows are read separately and joined
             * here.
             */
            protected List<LarAnime> loadAnimes() {
                // A collected manager yields an empty list here, and deliver then finds the same
                // null and reports nothing.
                RankingManager manager = managerRef.get();
                if (manager != null) {
                    List<LarAnime> animes = manager.dbHelper.loadAnimesByCoursId(courId);
                    // Keyed by anime id; e.g. animes 3 and 5 with only key 5 give anime 5 its
                    // image and skip anime 3.
                    HashMap<Integer, LarImage> images = manager.dbHelper.loadImagesByCoursId(courId);
                    for (LarAnime anime : animes) {
                        int id = anime.getId();
                        // An anime with no image row keeps its current image.
                        if (!images.containsKey(id)) continue;
                        anime.setImage(images.get(id));
                    }
                    return animes;
                } else {
                    return new ArrayList<>();
                }
            }

            protected void deliver(List<LarAnime> result) {
                // Checked again on the main thread, since the manager can be collected between the
                // worker's read and this post.
                RankingManager manager = managerRef.get();
                if (manager != null) {
                    manager.view.onRankingLoaded(result);
                }
            }
        }
    }

    /**
     * Renders on a worker and reports at most once on the main thread, holding the manager weakly
     * like RankingLoader.
     */
    private static class ImageCreateTask {
        private final WeakReference<RankingManager> managerRef;
        /**
         * Also selects the callback: the public image goes to shareToTwitter, the other to
         * onImageSaved.
         */
        private final boolean isPublic;
        /**
         * Passed to the view with every result; the view tells success from failure by the path.
         */
        private String errorMessage = "予期せぬエラーが発生しました。";
        private List<LarAnime> items;
        private int targetCount;

        private ImageCreateTask(RankingManager manager, boolean isPublic) {
            managerRef = new WeakReference<>(manager);
            this.isPublic = isPublic;
        }

        public void start(List<LarAnime> items, int targetCount) {
            this.items = items;
            this.targetCount = targetCount;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new CreateRunnable());
            executor.shutdown();
        }

        private class CreateRunnable implements Runnable {
            Handler handler;
            private String result;

            private CreateRunnable() {
                handler = new Handler(Looper.getMainLooper());
            }

            @Override
            public void run() {
                // renderImage may replace errorMessage before this post, so onResult sees the
                // message that matches the path.
                result = renderImage();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResult(result);
                    }
                });
            }

            protected String renderImage() {
                RankingManager manager = managerRef.get();
                // Empty path with the manager gone; onResult then finds null too and reports
                // nothing.
                if (manager == null) return "";
                // The exporter needs at least targetCount items; with fewer, an empty path and the
                // reason are reported instead.
                if (items.size() < targetCount) {
                    // The message names targetCount twice; e.g. 7 items with targetCount 10 return
                    // an empty path with it, while 10 or more items go on to render.
                    errorMessage = "ランキングのアニメが" + targetCount + "件未満のためTOP" + targetCount + "の画像を作成できません。";
                    return "";
                }
                return manager.imageExporter.renderRankingImage(items, targetCount, isPublic);
            }

            protected void onResult(String path) {
                RankingManager manager = managerRef.get();
                if (manager == null) return;
                // isPublic was fixed when the task was built; an empty path reaches either
                // callback the same way.
                if (isPublic) {
                    manager.view.shareToTwitter(path, errorMessage);
                } else {
                    manager.view.onImageSaved(path, errorMessage);
                }
            }
        }
    }
}
