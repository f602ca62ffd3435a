/*
 * inflate runs bind on a fresh inflation with no parent. bind checks the recycler view and then
 * the toolbar, and keeps both only when both exist. The root must be a LinearLayout.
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
 * View binding for the activity_not_onair_anime_list layout: the root view and the views the screen reads, looked up
 * by id.
 */
public final class ActivityNotOnairAnimeListBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityNotOnairAnimeListBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView recyclerView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNotOnairAnimeListBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the caller attaches getRoot itself.
    return bind(inflater.inflate(R.layout.activity_not_onair_anime_list, null, false));
  }

  /**
   * Throws NullPointerException naming the first id the view tree lacks.
   */
  @NonNull
  public static ActivityNotOnairAnimeListBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it names the one that failed; e.g.
    // recycler_view absent reports recycler_view and skips the toolbar check.
    missingId: {
      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Both lookups passed; a root of another type throws ClassCastException at this cast.
      return new ActivityNotOnairAnimeListBinding((LinearLayout) rootView, recyclerView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: " + missingId);
  }
}
