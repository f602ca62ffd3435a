/*
 * Connects one anime's detail screen to the app's local stores. Schedule, time, favorites and
 * per-id memos are read and written synchronously through thin delegating methods. loadAnimeDetail
 * reads the anime row and its image on a background thread and hands the result to view.showAnime
 * on the main thread. Image downloads use a fresh ImageLoadContract per call, which reports back
 * through onBitmapLoaded, and that method forwards to the view. The loader holds the presenter
 * only through a weak reference, so a presenter collected before the query returns null instead of
 * reading, and one collected before delivery gets no view call.
 */
package app.anime2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.anime.FavoritePrefs;
import app.anime.LarDbHelper;
import app.anime.MemoStore;
import app.anime.ScheduleStore;
import app.anime.TimeStore;

import app.image.ImageLoadContract;

import app.schedule.AnimeDetailView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.AnimeTime;
import jp.renronex.larappneo.data.LarAnime;
import jp.renronex.larappneo.data.LarImage;

public class AnimeDetailPresenter implements ImageLoadContract.BitmapListener {
    private final AnimeDetailView view;
    private final LarDbHelper dbHelper;
    private final FavoritePrefs favoritePrefs;
    private final ScheduleStore scheduleStore;
    private final MemoStore memoStore;
    private final TimeStore timeStore;
    /**
     * Kept after construction because loadImage needs it to build a new image controller on every
     * call.
     */
    private final Context context;

    public AnimeDetailPresenter(Context context, AnimeDetailView view) {
        this.context = context;
        this.view = view;
        dbHelper = new LarDbHelper(context);
        favoritePrefs = new FavoritePrefs(context);
        scheduleStore = new ScheduleStore(context);
        memoStore = new MemoStore(context);
        timeStore = new TimeStore(context);
    }

    @Override
    public void onBitmapLoaded(int imageId, Bitmap bitmap) {
        view.onImageLoaded(imageId,bitmap);
    }

    public void removeStaleTimes(AnimeTime time, AnimeSchedule schedule) {
        timeStore.removeStaleTimes(time, schedule);
    }

    /**
     * Each call builds its own controller, and this presenter keeps no reference to it, so there
     * is nothing here to cancel a pending load.
     */
    public void loadImage(int imageId, String url) {
        ImageLoadContract controller = new ImageLoadContract(context, imageId, this);
        controller.load(url);
    }

    /**
     * Each call creates a separate loader and executor, so overlapping calls run on different
     * threads and their results reach the view in whatever order they finish.
     */
    public void loadAnimeDetail(String animeId) {
        AnimeDetailLoader loader = new AnimeDetailLoader(this);
        loader.load(animeId);
    }

    public AnimeSchedule getSchedule() {
        return scheduleStore.loadSchedule();
    }

    public AnimeTime getTime() {
        return timeStore.loadTime();
    }

    public Set<String> getFavorites() {
        return favoritePrefs.getFavoriteIds();
    }

    public String loadMemo(int id) {
        return memoStore.loadMemo(id);
    }

    public void saveSchedule(AnimeSchedule schedule) {
        scheduleStore.saveSchedule(schedule);
    }

    public void saveTime(AnimeTime time) {
        timeStore.saveTime(time);
    }

    public void saveFavorites(Set<String> ids) {
        favoritePrefs.saveFavoriteIds(ids);
    }

    public void saveMemo(int id, String memo) {
        memoStore.saveMemo(id, memo);
    }

    /**
     * Static, so it holds no implicit reference to the presenter; the weak reference is its only
     * link, and a pending load does not keep the screen alive.
     */
    private static class AnimeDetailLoader {
        private final WeakReference<AnimeDetailPresenter> presenterRef;
        private String animeId;

        private AnimeDetailLoader(AnimeDetailPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        public void load(String animeId) {
            this.animeId = animeId;
            // shutdown right after submit still lets the submitted task run, then lets the thread
            // end; the executor accepts no further work.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new AnimeDetailLoadTask());
            executor.shutdown();
        }

        private class AnimeDetailLoadTask implements Runnable {
            Handler handler;
            LarAnime anime;

            private AnimeDetailLoadTask() {
                // Built on the main looper, so the posted delivery below runs on the UI thread
                // even though the handler is created from whichever thread calls load.
                handler = new Handler(Looper.getMainLooper());
            }

            @Override
            public void run() {
                // Runs on the executor thread; the anime field carries the result over to the
                // runnable posted to the main thread.
                anime = loadAnime();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver();

                    }
                });

            }

            private void deliver() {
                deliver(anime);
            }

            protected LarAnime loadAnime() {
                // The weak reference is re-read at each step because the presenter can be
                // collected between the query and the delivery.
                AnimeDetailPresenter presenter = presenterRef.get();
                if (presenter != null) {
                    LarAnime result = presenter.dbHelper.loadAnimeById(animeId);
                    HashMap<Integer, LarImage> images = presenter.dbHelper.loadImageById(animeId);
                    // The image map is keyed by anime id and looked up with the row's own id; with
                    // no entry, get returns null and setImage receives null.
                    result.setImage(images.get(result.getId()));
                    return result;
                } else {
                    return null;
                }
            }

            protected void deliver(LarAnime result) {
                AnimeDetailPresenter presenter = presenterRef.get();
                if (presenter != null) {
                    presenter.view.showAnime(result);
                }
            }
        }
    }
}
