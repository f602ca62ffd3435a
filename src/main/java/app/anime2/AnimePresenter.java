/*
 * Drives the anime list for one course. loadAnimes reads the course's anime rows and images in the
 * background and shows them. Two flows build on the user's favorite ids: requestRecommendation
 * turns the favorites found in the shown list into a recommendation URL for the view, and
 * saveImageToGallery and postImageToGallery render an image of the favorite anime off the main
 * thread and report the resulting path. Schedule and favorites are read and written synchronously,
 * and checkPermission asks the view to request any permission not yet granted. The background
 * tasks hold the presenter weakly and post their results to the main thread, where a result is
 * dropped if the presenter is gone.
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
import app.anime.FavoriteImageSaver;
import app.anime.FavoritePrefs;
import app.anime.LarDbHelper;
import app.anime.ScheduleStore;

import app.image.ImageLoadContract;

import app.schedule.AnimeListView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.renronex.larappneo.R;
import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.LarAnime;
import jp.renronex.larappneo.data.LarImage;

public class AnimePresenter implements ImageLoadContract.BitmapListener {
    private final AnimeListView view;
    private final LarDbHelper dbHelper;
    private final Context context;
    private final ScheduleStore scheduleStore;
    private final FavoritePrefs favoritePrefs;
    private final FavoriteImageSaver imageSaver;
    /**
     * Shared image-load registry; this presenter is its listener, so every loaded bitmap ends up
     * in onBitmapLoaded.
     */
    private final ControllerRegistry registry;

    public AnimePresenter(Context context, AnimeListView view) {
        this.context = context;
        this.view = view;
        dbHelper = new LarDbHelper(context);
        favoritePrefs = new FavoritePrefs(context);
        imageSaver = new FavoriteImageSaver(context);
        registry = new ControllerRegistry(context, this);
        scheduleStore = new ScheduleStore(context);
    }

    @Override
    public void onBitmapLoaded(int imageId, Bitmap bitmap) {
        view.setImage(imageId, bitmap);
    }

    public void cancelImageLoads() {
        registry.clearAll();
    }

    /**
     * ON_SAVE makes the saver render in non-post mode and routes the outcome to view.onImageSaved.
     */
    public void saveImageToGallery(String courseId, Set<String> favoriteIds) {
        new ImageSaveTask(this, SaveTarget.ON_SAVE).start(courseId, favoriteIds);
    }

    /**
     * Keeps only anime from the shown list whose id string is in favoriteIds, in list order. For
     * example, list ids 3, 7, 9 with favorites {"7","9","12"} give "7,9"; 12 is dropped because it
     * is not in the list.
     */
    public void requestRecommendation(String courseId, List<LarAnime> animes, Set<String> favoriteIds) {
        List<String> recommendations = new ArrayList<>();
        for (LarAnime anime : animes) {
            String animeId = String.valueOf(anime.getId());
            if (favoriteIds.contains(animeId)) {
                recommendations.add(String.valueOf(anime.getId()));
            }
        }
        // With no match, the view gets a null url and a fixed message, and no URL is built.
        if (recommendations.size() == 0) {
            view.showRecommendUrl(null, "お気に入りが0件のためおすすめアニメメーカーで表示ができません。お気に入りを設定してください。");
            return;
        }
        String url = null;
        try {
            // Ids are plain numbers and are joined unencoded; only courseId goes through
            // URLEncoder, which uses form encoding (a space becomes '+').
            String joinedIds = TextUtils.join(",", recommendations.toArray(new String[0]));
            url = "https://service.example/recommend/" + URLEncoder.encode(courseId, "utf-8") + "/" + joinedIds;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        view.showRecommendUrl(url, null);
    }

    public void loadImage(int imageId, String url) {
        registry.registerHelper(imageId, url);
    }

    /**
     * The label comes from the schedule passed in, not from the one stored in scheduleStore.
     */
    public String getScheduleText(AnimeSchedule schedule, int animeId) {
        return scheduleStore.getDayLabel(schedule, animeId);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it hands the request and
     * its requestCode to the view and returns false at once, without waiting for the user's
     * answer.
     */
    public boolean checkPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            view.requestPermission(permission, requestCode);
            return false;
        } else {
            return true;
        }
    }

    public void loadAnimes(String courseId) {
        AnimeImageLoader loader = new AnimeImageLoader(this);
        loader.load(courseId);
    }

    public AnimeSchedule getSchedule() {
        return scheduleStore.loadSchedule();
    }

    public Set<String> getFavorites() {
        return favoritePrefs.getFavoriteIds();
    }

    /**
     * Same rendering as saveImageToGallery, but in post mode, with the outcome sent to
     * view.onImagePosted.
     */
    public void postImageToGallery(String courseId, Set<String> favoriteIds) {
        new ImageSaveTask(this, SaveTarget.ON_POST).start(courseId, favoriteIds);
    }

    public void saveSchedule(AnimeSchedule schedule) {
        scheduleStore.saveSchedule(schedule);
    }

    public void saveFavorites(Set<String> ids) {
        favoritePrefs.saveFavoriteIds(ids);
    }

    private static class AnimeImageLoader {
        private final WeakReference<AnimePresenter> presenterRef;
        private String courseId;

        private AnimeImageLoader(AnimePresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        public void load(String courseId) {
            this.courseId = courseId;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new AnimeImageLoadTask());
            executor.shutdown();
        }

        private class AnimeImageLoadTask implements Runnable {
            Handler handler;
            List<LarAnime> animes;

            private AnimeImageLoadTask() {
                handler = new Handler(Looper.getMainLooper());
            }

            @Override
            public void run() {
                animes = loadAnimes();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver();
                    }
                });

            }

            private void deliver() {
                deliver(animes);
            }

            /**
             * Runs on the worker thread: it loads the rows and the images of the course in two
             * queries and joins them by anime id.
             */
            protected List<LarAnime> loadAnimes() {
                AnimePresenter presenter = presenterRef.get();
                if (presenter != null) {
                    List<LarAnime> animes = presenter.dbHelper.loadAnimesByCoursId(courseId);
                    HashMap<Integer, LarImage> images = presenter.dbHelper.loadImagesByCoursId(courseId);
                    for (LarAnime anime : animes) {
                        int id = anime.getId();
                        // Anime with no image entry are skipped instead of being given null, so
                        // any image they already carry stays in place.
                        if (!images.containsKey(id)) continue;
                        anime.setImage(images.get(id));
                    }
                    return animes;
                } else {
                    return new ArrayList<>();
                }
            }

            protected void deliver(List<LarAnime> result) {
                AnimePresenter presenter = presenterRef.get();
                if (presenter != null) {
                    presenter.view.showAnimes(result);
                }
            }
        }
    }

    /**
     * Chooses both the render mode passed to the saver and the view callback that receives the
     * outcome.
     */
    enum SaveTarget {
        ON_SAVE,
        ON_POST
    }

    private static class ImageSaveTask {
        private final WeakReference<AnimePresenter> presenterRef;
        private final SaveTarget target;
        /**
         * Starts as a fixed generic message and is replaced only when none of the course's anime
         * are in ids. It is passed to the view with the path on every outcome, success included.
         */
        private String errorMessage = "予期せぬエラーが発生しました。";
        private String courseId;
        private Set<String> ids;

        private ImageSaveTask(AnimePresenter presenter, SaveTarget target) {
            presenterRef = new WeakReference<>(presenter);
            this.target = target;
        }

        /**
         * courseId and ids are stored before the task is submitted, because the runnable reads
         * them on the worker thread.
         */
        public void start(String courseId, Set<String> ids) {
            this.courseId = courseId;
            this.ids = ids;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new SaveRunnable());
            executor.shutdown();
        }

        private class SaveRunnable implements Runnable {
            Handler handler;
            private String result;

            private SaveRunnable() {
                handler = new Handler(Looper.getMainLooper());
            }

            @Override
            public void run() {
                result = renderImage();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver();
                    }
                });
            }

            private void deliver() {
                onResult(result);
            }

            /**
             * Returns an empty path when the presenter is gone or when no anime of the course is
             * in ids. For example, ids {"7"} with course anime 3 and 9 give an empty target list,
             * the string-resource error message and "".
             */
            protected String renderImage() {
                AnimePresenter presenter = presenterRef.get();
                // In this case onResult also returns early, because the presenter is still
                // unreachable at delivery.
                if (presenter == null) return "";
                List<LarAnime> loadedAnimes = presenter.dbHelper.loadAnimesByCoursId(courseId);
                List<LarAnime> targetAnimes = new ArrayList<>();
                for (LarAnime anime : loadedAnimes) {
                    if (ids.contains(String.valueOf(anime.getId()))) {
                        targetAnimes.add(anime);
                    }
                }
                if (targetAnimes.isEmpty()) {
                    errorMessage = presenter.context.getString(R.string.save_image_error_message);
                    return "";
                }
                boolean isPost = (target == SaveTarget.ON_POST);
                // ON_POST maps to true; any other target renders in save mode.
                return presenter.imageSaver.renderFavoriteImage(targetAnimes, isPost);
            }

            protected void onResult(String path) {
                AnimePresenter presenter = presenterRef.get();
                if (presenter == null) return;
                // There is no default branch; the switch handles both SaveTarget values.
                switch (target) {
                    case ON_SAVE:
                        presenter.view.onImageSaved(path, errorMessage);
                        break;
                    case ON_POST:
                        presenter.view.onImagePosted(path, errorMessage);
                        break;
                }
            }
        }
    }
}
