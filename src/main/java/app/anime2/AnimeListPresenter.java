/*
 * Backs a title search screen. loadAnimesByTitle runs the title query on a background thread and
 * posts the list to view.onAnimesLoaded on the main thread. Ranking ids and favorite ids are read
 * and written synchronously through their preference stores. Thumbnail requests go to a registry
 * keyed by image id, and cancelImageLoads clears it. The background task reaches the presenter
 * through a weak reference, so it produces an empty list when the presenter has been collected
 * before the query.
 */
package app.anime2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.anime.ControllerRegistry;
import app.anime.FavoritePrefs;
import app.anime.LarDbHelper;
import app.anime.RankingPrefsStore;

import app.image.ImageLoadContract;

import app.schedule.AnimeSearchView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.renronex.larappneo.data.LarAnime;

/**
 * Connects the search view to local storage. The registry is created with this presenter as
 * listener, so loaded bitmaps come back through onBitmapLoaded.
 */
public class AnimeListPresenter implements ImageLoadContract.BitmapListener {
    private final AnimeSearchView view;
    private final LarDbHelper dbHelper;
    private final FavoritePrefs favoritePrefs;
    private final ControllerRegistry registry;
    private final RankingPrefsStore rankingPrefs;

    public AnimeListPresenter(Context context, AnimeSearchView view) {
        this.view = view;
        dbHelper = new LarDbHelper(context);
        favoritePrefs = new FavoritePrefs(context);
        registry = new ControllerRegistry(context,this);
        rankingPrefs = new RankingPrefsStore(context);
    }

    @Override
    public void onBitmapLoaded(int imageId, Bitmap bitmap) {
        view.onBitmapLoaded(imageId, bitmap);
    }

    public void cancelImageLoads() {
        registry.clearAll();
    }

    /**
     * Hands the id and url to the shared registry instead of building a controller here; finished
     * bitmaps come back through onBitmapLoaded with the same imageId.
     */
    public void loadImage(int imageId, String url) {
        registry.registerHelper(imageId,url);
    }

    public List<String> getRankingIds() {
        return rankingPrefs.loadAllRanking();
    }

    public Set<String> getFavorites() {
        return favoritePrefs.getFavoriteIds();
    }

    public void saveRankingIds(List<String> ids) {
        rankingPrefs.saveAllRanking(ids);
    }

    public void saveFavorites(Set<String> ids) {
        favoritePrefs.saveFavoriteIds(ids);
    }

    public void loadAnimesByTitle(String title) {
        // A new loader per search keeps each query's title separate, so a later search cannot
        // overwrite the title an earlier task is about to read.
        AnimeListLoader loader = new AnimeListLoader(this);
        loader.load(title);
    }

    private static class AnimeListLoader {
        private final WeakReference<AnimeListPresenter> presenterRef;
        private String title;

        private AnimeListLoader(AnimeListPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        public void load(final String title) {
            // Stored before the task is submitted; the task reads it on the worker thread.
            this.title = title;
            // One single-thread executor per search; shutting it down after submit still runs the
            // task and then lets the thread end.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new AnimeListLoadTask());
            executor.shutdown();
        }

        private class AnimeListLoadTask implements Runnable {
            Handler handler;
            List<LarAnime> animes;

            private AnimeListLoadTask() {
                // The main-looper handler moves delivery to the UI thread, where view updates are
                // allowed.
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
                deliverResult(animes);
            }

            /**
             * Returns an empty list rather than null when the presenter is gone; matching rules
             * for the title are whatever searchAnimesByTitle applies.
             */
            protected List<LarAnime> loadAnimes() {
                AnimeListPresenter presenter = presenterRef.get();
                if (presenter != null) {
                   return presenter.dbHelper.searchAnimesByTitle(title);
                } else {
                    return new ArrayList<>();
                }
            }

            protected void deliverResult(List<LarAnime> result) {
                // Checked again at delivery, because the presenter can be collected after the
                // query has finished.
                AnimeListPresenter presenter = presenterRef.get();
                if (presenter != null) {
                    presenter.view.onAnimesLoaded(result);
                }
            }
        }
    }
}
