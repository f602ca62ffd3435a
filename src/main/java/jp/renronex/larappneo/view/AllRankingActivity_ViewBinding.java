/*
 * Binds the activity's four view fields by resource id and connects three buttons to the sort, web
 * and search handlers. It keeps each button's view so that unbind can detach its listener and drop
 * the reference. Each lookup is required, so a layout without one of these ids fails during
 * binding.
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

public class AllRankingActivity_ViewBinding implements Unbinder {
  private AllRankingActivity target;

  /**
   * Held only so that unbind can remove the click listener set in the constructor.
   */
  private View sortUpView;

  private View openRankingWebView;

  private View searchView;

  @UiThread
  public AllRankingActivity_ViewBinding(final AllRankingActivity target, View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.animes, "field 'mRecyclerView'", RecyclerView.class);
    target.mFavoriteFilterCheckBox = Utils.findRequiredViewAsType(source, R.id.favorite_filter_check_box, "field 'mFavoriteFilterCheckBox'", CheckBox.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolbar'", Toolbar.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.sort_up_favo, "method 'sortUpFavorite'");
    sortUpView = view;
    // DebouncingOnClickListener filters out rapid repeat taps before forwarding the click to the
    // activity method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.sortUpFavorite();
      }
    });
    view = Utils.findRequiredView(source, R.id.open_ranking_web, "method 'openRankingWeb'");
    openRankingWebView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.openRankingWeb();
      }
    });
    view = Utils.findRequiredView(source, R.id.search, "method 'onClickSearch'");
    searchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickSearch();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AllRankingActivity target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mFavoriteFilterCheckBox = null;
    target.mToolbar = null;
    target.mProgressBar = null;

    // Listeners are detached before the view references are cleared; after clearing, the views can
    // no longer be reached.
    sortUpView.setOnClickListener(null);
    sortUpView = null;
    openRankingWebView.setOnClickListener(null);
    openRankingWebView = null;
    searchView.setOnClickListener(null);
    searchView = null;
  }
}
