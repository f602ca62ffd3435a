/*
 * Receives the list and bitmaps by id, and is asked to open a URL together with a message.
 */
package app.schedule;

import android.graphics.Bitmap;

import java.util.List;

import jp.renronex.larappneo.data.LarAnime;

/**
 * View of FavoritePresenter: the favorite list.
 */
public interface FavoriteView {
    void showAnimes(List<LarAnime> larAnimes);

    void onBitmapLoaded(int id, Bitmap bitmap);

    void openUrl(String url, String message);
}
