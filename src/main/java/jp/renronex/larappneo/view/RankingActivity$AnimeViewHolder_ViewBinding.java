/*
 * Binds a ranking row's holder to its layout and releases it again. The constructor looks up five
 * required child views by id in the row view and stores each, typed, in the holder's fields.
 * unbind later clears the stored holder and nulls those same five fields. The constructor must run
 * before the holder's views are read.
 */
package jp.renronex.larappneo.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.renronex.larappneo.R;

public class RankingActivity$AnimeViewHolder_ViewBinding implements Unbinder {
  private RankingActivity.AnimeViewHolder target;

  @UiThread
  public RankingActivity$AnimeViewHolder_ViewBinding(RankingActivity.AnimeViewHolder target,
                                                     View source) {
    this.target = target;

    // The quoted field name only labels the library's error if the id is missing from the row
    // layout or the view has another type.
    target.rankingNumberTextView = Utils.findRequiredViewAsType(source, R.id.ranking_number_text, "field 'rankingNumberTextView'", TextView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'textView'", TextView.class);
    target.favoriteImageView = Utils.findRequiredViewAsType(source, R.id.favorite_image, "field 'favoriteImageView'", ImageView.class);
    target.animeImage = Utils.findRequiredViewAsType(source, R.id.anime_image, "field 'animeImage'", ImageView.class);
    target.linearLayout = Utils.findRequiredViewAsType(source, R.id.ranking_linear_layout, "field 'linearLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RankingActivity.AnimeViewHolder target = this.target;
    // Because target is cleared first, a second unbind finds it null and throws, so each binding
    // is released at most once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rankingNumberTextView = null;
    target.textView = null;
    target.favoriteImageView = null;
    target.animeImage = null;
    target.linearLayout = null;
  }
}
