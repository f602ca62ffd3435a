/*
 * Bitmaps arrive by animeId and the lists as a map keyed by String. A single schedule comes
 * together with its time and day objects in one call.
 */
package app.schedule;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.List;

import jp.renronex.larappneo.data.AnimeDay;
import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.AnimeTime;
import jp.renronex.larappneo.data.LarAnime;

/**
 * View of StaticAnimeSchedulePresenter: the TV and d Anime Store schedules.
 */
public interface StaticAnimeScheduleView {
    void onBitmapLoaded(int animeId, Bitmap bitmap);

    void onScheduleListLoaded(HashMap<String, List<LarAnime>> larAnimeMap);

    void onScheduleLoaded(AnimeSchedule animeSchedule, AnimeTime animeTime, AnimeDay animeDay);
}
