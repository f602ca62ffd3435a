/*
 * RankingManager posts onRankingLoaded, onImageSaved and shareToTwitter on the main looper; the
 * last two get an empty path when the list is shorter than the requested count.
 */
package app.schedule;

import android.graphics.Bitmap;

import java.util.List;

import jp.renronex.larappneo.data.LarAnime;

/**
 * View of RankingManager: one cour's ranking.
 */
public interface RankingView2 {
    void onRankingLoaded(List<LarAnime> animes);

    void onThumbnailLoaded(int id, Bitmap bitmap);

    void onImageSaved(String path, String message);

    void shareToTwitter(String path, String message);

    void openUrl(String url);

    void requestPermission(String permission, int requestCode);
}
