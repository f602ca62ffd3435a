/*
 * Receives the ranking list, each bitmap by id, and a URL to open.
 */
package app.schedule;

import android.graphics.Bitmap;

import java.util.List;

import jp.renronex.larappneo.data.LarAnime;

/**
 * View of AnimeRankingPresenter: the ALL ranking.
 */
public interface RankingView {
    void onBitmapLoaded(int id, Bitmap bitmap);

    void onRankingLoaded(List<LarAnime> animes);

    void openUrl(String url);
}
