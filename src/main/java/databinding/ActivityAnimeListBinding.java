/*
 * inflate runs bind on a fresh inflation, and bind checks the list, the not-found text and the
 * toolbar in turn before building anything. bind casts the root to LinearLayout only after all
 * three are found, and each view is kept in a final field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import jp.renronex.larappneo.R;

/**
 * View binding for the activity_anime_list layout: the root view and the views the screen reads, looked up
 * by id.
 */
public final class ActivityAnimeListBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView animeList;

  @NonNull
  public final TextView notFoundTextView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityAnimeListBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView animeList, @NonNull TextView notFoundTextView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.animeList = animeList;
    this.notFoundTextView = notFoundTextView;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAnimeListBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the tree stands alone until the caller adds getRoot somewhere.
    return bind(inflater.inflate(R.layout.activity_anime_list, null, false));
  }

  /**
   * Throws NullPointerException naming the first id the view tree lacks.
   */
  @NonNull
  public static ActivityAnimeListBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it holds exactly the failed one; e.g. with
    // anime_list present and not_found_text_view absent, the message names not_found_text_view.
    missingId: {
      id = R.id.anime_list;
      RecyclerView animeList = rootView.findViewById(id);
      if (animeList == null) {
        break missingId;
      }

      id = R.id.not_found_text_view;
      TextView notFoundTextView = rootView.findViewById(id);
      if (notFoundTextView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ActivityAnimeListBinding((LinearLayout) rootView, animeList, notFoundTextView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: " + missingId);
  }
}
