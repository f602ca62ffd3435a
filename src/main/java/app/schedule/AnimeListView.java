/*
 * Lets a presenter push results back: the list and its bitmaps by id, URLs and image paths each
 * paired with a message, and a permission request with its code.
 */
package app.schedule;

import android.graphics.Bitmap;

import java.util.List;

import jp.renronex.larappneo.data.LarAnime;

/**
 * View of AnimePresenter: one cour's anime list.
 */
public interface AnimeListView {
    void setImage(int id, Bitmap bitmap);

    void showAnimes(List<LarAnime> animes);

    void showRecommendUrl(String url, String message);

    void onImageSaved(String path, String message);

    void onImagePosted(String path, String message);

    void requestPermission(String permission, int requestCode);
}
