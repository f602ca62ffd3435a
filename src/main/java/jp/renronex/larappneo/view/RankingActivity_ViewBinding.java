/*
 * Connects the ranking screen to its layout. The constructor fills four view fields by id and
 * gives four buttons click listeners that call the matching screen methods, keeping each button so
 * that unbind can detach it. unbind nulls the stored target first, so a second call throws, then
 * clears the view fields and removes each listener so the buttons no longer reach the screen. The
 * constructor must run before the screen reads those fields or receives clicks.
 */
package jp.renronex.larappneo.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.renronex.larappneo.R;

public class RankingActivity_ViewBinding implements Unbinder {
  private RankingActivity target;

  /**
   * Kept only so that unbind can remove the listener set on this button in the constructor.
   */
  private View createRankingListImageView;

  private View postTwitterView;

  private View sortUpFavoriteView;

  private View openRankingWebView;

  @UiThread
  public RankingActivity_ViewBinding(final RankingActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.animes, "field 'mRecyclerView'", RecyclerView.class);
    target.mFavoriteFilterCheckBox = Utils.findRequiredViewAsType(source, R.id.favorite_filter_check_box, "field 'mFavoriteFilterCheckBox'", CheckBox.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolbar'", Toolbar.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgressBar'", ProgressBar.class);
    View view;
    view = Utils.findRequiredView(source, R.id.create_ranking_list_image, "method 'createRankingListImage'");
    createRankingListImageView = view;
    // The debouncing listener drops a rapid repeat click before it reaches doClick, so a double
    // tap does not start the permission check and choice dialog twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createRankingListImage();
      }
    });
    view = Utils.findRequiredView(source, R.id.post_twitter, "method 'postTwitter'");
    postTwitterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.postTwitter();
      }
    });
    view = Utils.findRequiredView(source, R.id.sort_up_favo, "method 'sortUpFavorite'");
    sortUpFavoriteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sortUpFavorite();
      }
    });
    view = Utils.findRequiredView(source, R.id.open_ranking_web, "method 'openRankingWeb'");
    openRankingWebView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openRankingWeb();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RankingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the screen release the views once it is done with them.
    target.mRecyclerView = null;
    target.mFavoriteFilterCheckBox = null;
    target.mToolbar = null;
    target.mProgressBar = null;

    // Each listener is detached before its field is cleared, since clearing the field first would
    // lose the only reference used to reach the button.
    createRankingListImageView.setOnClickListener(null);
    createRankingListImageView = null;
    postTwitterView.setOnClickListener(null);
    postTwitterView = null;
    sortUpFavoriteView.setOnClickListener(null);
    sortUpFavoriteView = null;
    openRankingWebView.setOnClickListener(null);
    openRankingWebView = null;
  }
}
