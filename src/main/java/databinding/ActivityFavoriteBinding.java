/*
 * inflate runs bind on a fresh inflation with no parent. bind checks the animes list and then the
 * toolbar, and keeps both only when both exist. The root must be a LinearLayout.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import jp.renronex.larappneo.R;

/**
 * View binding for the activity_favorite layout: the root view and the views the screen reads, looked up
 * by id.
 */
public final class ActivityFavoriteBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView animes;

  @NonNull
  public final Toolbar toolbar;

  private ActivityFavoriteBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView animes, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.animes = animes;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFavoriteBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_favorite, null, false));
  }

  /**
   * Throws NullPointerException naming the first id the view tree lacks.
   */
  @NonNull
  public static ActivityFavoriteBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it names the one that failed; e.g. animes
    // present and toolbar absent reports toolbar.
    missingId: {
      id = R.id.animes;
      RecyclerView animes = rootView.findViewById(id);
      if (animes == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Both children were found; a root of another type throws ClassCastException at this cast.
      return new ActivityFavoriteBinding((LinearLayout) rootView, animes, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: " + missingId);
  }
}
