/*
 * Backs the ranking editor. loadRanking fetches anime rows and images for a list of ids on a
 * background thread and hands them to view.onRankingLoaded. saveRankingIds stores the current list
 * order as id strings for getRankingIds to read back. requestRanking builds a ranking URL from a
 * name and that order and asks the view to open it. Favorites are read and written synchronously,
 * and thumbnails go through a registry keyed by image id that reports back to onBitmapLoaded. The
 * loader holds the presenter weakly and delivers on the main thread only while the presenter still
 * exists.
 */
package app.anime2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.anime.ControllerRegistry;
import app.anime.FavoritePrefs;
import app.anime.LarDbHelper;
import app.anime.RankingPrefsStore;

import app.image.ImageLoadContract;

import app.schedule.RankingView;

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

public class AnimeRankingPresenter implements ImageLoadContract.BitmapListener {
    private final RankingView view;
    private final LarDbHelper dbHelper;
    private final FavoritePrefs favoritePrefs;
    private final RankingPrefsStore rankingPrefs;
    private final ControllerRegistry registry;

    public AnimeRankingPresenter(Context context, RankingView view) {
        this.view = view;
        dbHelper = new LarDbHelper(context);
        favoritePrefs = new FavoritePrefs(context);
        rankingPrefs = new RankingPrefsStore(context);
        registry = new ControllerRegistry(context,this);
    }

    @Override
    public void onBitmapLoaded(int imageId, Bitmap bitmap) {
        view.onBitmapLoaded(imageId, bitmap);
    }

    public void cancelImageLoads() {
        registry.clearAll();
    }

    /**
     * Ids keep the list order, so the URL encodes the ranking order: anime 5, 2, 9 give "5,2,9"
     * after the encoded name. An empty list leaves the URL ending in "/".
     */
    public void requestRanking(String name, List<LarAnime> rankingList) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rankingList.size(); i++) {
            ids.add(String.valueOf(rankingList.get(i).getId()));
        }
        String url = null;
        try {
            String joinedIds = TextUtils.join(",", ids.toArray(new String[0]));
            // Only the name is URL-encoded; if encoding fails, url stays null and openUrl receives
            // null.
            url = "https://service.example/ranking/"
                    + URLEncoder.encode(name, "utf-8") + "/" + joinedIds;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        view.openUrl(url);
    }

    public void loadImage(int imageId, String url) {
        registry.registerHelper(imageId, url);
    }

    public List<String> getRankingIds() {
        return rankingPrefs.loadAllRanking();
    }

    /**
     * Loads the anime rows for ids off the main thread and passes them to view.onRankingLoaded.
     */
    public void loadRanking(List<String> ids) {
        RankingLoader loader = new RankingLoader(this);
        loader.load(ids);
    }

    public Set<String> getFavorites() {
        return favoritePrefs.getFavoriteIds();
    }

    /**
     * Stores ids in list order, so a later getRankingIds returns them in the order the user
     * arranged.
     */
    public void saveRankingIds(List<LarAnime> rankingList) {
        List<String> ids = new ArrayList<>();
        for (LarAnime anime : rankingList) {
            String id = String.valueOf(anime.getId());
            ids.add(id);
        }
        rankingPrefs.saveAllRanking(ids);
    }

    public void saveFavorites(Set<String> ids) {
        favoritePrefs.saveFavoriteIds(ids);
    }

    private static class RankingLoader {
        private final WeakReference<AnimeRankingPresenter> presenterRef;
        /**
         * Set by load before the task is submitted, and read on the worker thread by loadAnimes.
         */
        List<String> ids;

        private RankingLoader(AnimeRankingPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        public void load(List<String> ids) {
            this.ids = ids;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new RankingLoadTask());
            executor.shutdown();
        }

        private class RankingLoadTask implements Runnable {
            Handler handler;
            List<LarAnime> animes;

            private RankingLoadTask() {
                handler = new Handler(Looper.getMainLooper());
            }

            @Override
            public void run() {
                // Runs on the executor thread; the loaded list crosses to the main thread through
                // the animes field used by the posted runnable.
                animes = loadAnimes();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(animes);
                    }
                });
            }

            protected List<LarAnime> loadAnimes() {
                AnimeRankingPresenter presenter = presenterRef.get();
                if (presenter != null) {
                    // Rows and images come from two queries over the same ids and are joined by
                    // anime id below.
                    List<LarAnime> animes = presenter.dbHelper.loadAnimesByIds(ids);
                    HashMap<Integer, LarImage> images = presenter.dbHelper.loadImagesByIds(ids);
                    for (LarAnime anime : animes) {
                        int id = anime.getId();
                        // Anime with no image entry keep whatever image they already have instead
                        // of being given null.
                        if (!images.containsKey(id)) continue;
                        anime.setImage(images.get(id));
                    }
                    return animes;
                } else {
                    return new ArrayList<>();
                }
            }

            protected void deliver(List<LarAnime> result) {
                AnimeRankingPresenter presenter = presenterRef.get();
                if (presenter != null) {
                    presenter.view.onRankingLoaded(result);
                }
            }
        }
    }
}
