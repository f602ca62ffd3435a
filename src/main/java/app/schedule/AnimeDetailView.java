/*
 * The anime comes in one call and each bitmap in another, keyed by imageId.
 */
package app.schedule;

import android.graphics.Bitmap;

import jp.renronex.larappneo.data.LarAnime;

/**
 * View of AnimeDetailPresenter: one anime's detail.
 */
public interface AnimeDetailView {
    void showAnime(LarAnime anime);

    void onImageLoaded(int imageId, Bitmap bitmap);
}
