/*
 * Looks up the six child views of one ranking row by resource id and stores them in the matching
 * fields of the given row holder. It also clears those fields again when unbind is called. Each
 * lookup is required, so a row layout without one of these ids fails while the binding is built.
 */
package jp.renronex.larappneo.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.renronex.larappneo.R;

public class AllRankingActivity$AnimeViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being filled; it is set to null on unbind, and that null is how a second unbind is
   * detected.
   */
  private AllRankingActivity.AnimeViewHolder target;

  @UiThread
  public AllRankingActivity$AnimeViewHolder_ViewBinding(AllRankingActivity.AnimeViewHolder target,
      View source) {
    this.target = target;

    target.rankingNumberTextView = Utils.findRequiredViewAsType(source, R.id.ranking_number_text, "field 'rankingNumberTextView'", TextView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'textView'", TextView.class);
    target.favoriteImageView = Utils.findRequiredViewAsType(source, R.id.favorite_image, "field 'favoriteImageView'", ImageView.class);
    target.animeImage = Utils.findRequiredViewAsType(source, R.id.anime_image, "field 'animeImage'", ImageView.class);
    target.linearLayout = Utils.findRequiredViewAsType(source, R.id.ranking_linear_layout, "field 'linearLayout'", LinearLayout.class);
    target.deleteAllRanking = Utils.findRequiredViewAsType(source, R.id.deleteAllRanking, "field 'deleteAllRanking'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AllRankingActivity.AnimeViewHolder target = this.target;
    // Unbinding twice throws rather than doing nothing, so each binding supports exactly one
    // unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rankingNumberTextView = null;
    target.textView = null;
    target.favoriteImageView = null;
    target.animeImage = null;
    target.linearLayout = null;
    target.deleteAllRanking = null;
  }
}
