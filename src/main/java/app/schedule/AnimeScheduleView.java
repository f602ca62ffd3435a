/*
 * The schedule arrives as lists of anime grouped under String keys, and each bitmap separately by
 * animeId.
 */
package app.schedule;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.List;

import jp.renronex.larappneo.data.LarAnime;

/**
 * View of AnimeSchedulePresenter: the user's own schedule.
 */
public interface AnimeScheduleView {
    void onAnimeListLoaded(HashMap<String, List<LarAnime>> larAnimeMap);

    void onBitmapLoaded(int animeId, Bitmap bitmap);
}
