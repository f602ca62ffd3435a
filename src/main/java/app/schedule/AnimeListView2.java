/*
 * The list arrives in one call and each bitmap in its own, matched to its anime by animeId.
 */
package app.schedule;

import android.graphics.Bitmap;

import java.util.List;

import jp.renronex.larappneo.data.LarAnime;

/**
 * View of OtherCourPresenter: a cour's anime other than the new ones.
 */
public interface AnimeListView2 {
    void onBitmapLoaded(int animeId, Bitmap bitmap);

    void onAnimesLoaded(List<LarAnime> animes);
}
