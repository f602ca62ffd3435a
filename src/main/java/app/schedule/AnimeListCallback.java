/*
 * The whole list arrives in one call and each bitmap in its own call, keyed by animeId.
 */
package app.schedule;

import android.graphics.Bitmap;

import java.util.List;

import jp.renronex.larappneo.data.LarAnime;

/**
 * View of CurrentCourPresenter: the current cour's anime not on air.
 */
public interface AnimeListCallback {
    void onImageLoaded(int animeId, Bitmap bitmap);

    void onAnimeListLoaded(List<LarAnime> larAnimeList);
}
