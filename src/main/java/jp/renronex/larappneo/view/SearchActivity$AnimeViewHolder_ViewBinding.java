/*
 * Binds the five row views of a search result holder to their fields and clears them again. The
 * constructor finds each view by id inside the row's root view and stores it on the holder. unbind
 * nulls the same fields.
 */
package jp.renronex.larappneo.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.renronex.larappneo.R;

public class SearchActivity$AnimeViewHolder_ViewBinding implements Unbinder {
  private SearchActivity.AnimeViewHolder target;

  @UiThread
  public SearchActivity$AnimeViewHolder_ViewBinding(SearchActivity.AnimeViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws with the quoted field name when the id is absent from the row layout or
    // the view has another type.
    target.textView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'textView'", TextView.class);
    target.favoriteImageView = Utils.findRequiredViewAsType(source, R.id.favorite_image, "field 'favoriteImageView'", ImageView.class);
    target.animeImage = Utils.findRequiredViewAsType(source, R.id.anime_image, "field 'animeImage'", ImageView.class);
    target.cardView = Utils.findRequiredViewAsType(source, R.id.anime_card_view, "field 'cardView'", CardView.class);
    target.addRankingButton = Utils.findRequiredViewAsType(source, R.id.addAllRanking, "field 'addRankingButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchActivity.AnimeViewHolder target = this.target;
    // The target reference doubles as the bound flag, so a second unbind throws instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
    target.favoriteImageView = null;
    target.animeImage = null;
    target.cardView = null;
    target.addRankingButton = null;
  }
}
