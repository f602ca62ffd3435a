/*
 * Results arrive as one list and each bitmap separately, tagged with its id.
 */
package app.schedule;

import android.graphics.Bitmap;

import java.util.List;

import jp.renronex.larappneo.data.LarAnime;

/**
 * View of AnimeListPresenter: the search results.
 */
public interface AnimeSearchView {
    void onBitmapLoaded(int id, Bitmap bitmap);

    void onAnimesLoaded(List<LarAnime> animes);
}
