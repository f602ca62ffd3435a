/*
 * inflate runs bind on a fresh inflation, and bind checks the recycler view, the search button,
 * eight tab TextViews and the toolbar in a fixed order. It stops at the first absent one, so only
 * one missing view is ever reported even when several are absent. The root is cast to LinearLayout
 * only after every lookup passes.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import jp.renronex.larappneo.R;

/**
 * View binding for the activity_anime_schedule layout: the root view and the views the screen reads, looked up
 * by id.
 */
public final class ActivityAnimeScheduleBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Button searchButton;

  /**
   * The tabs are eight separate fields numbered 0 to 7, not an array, so code that loops over them
   * must name each one.
   */
  @NonNull
  public final TextView sectionTab0;

  @NonNull
  public final TextView sectionTab1;

  @NonNull
  public final TextView sectionTab2;

  @NonNull
  public final TextView sectionTab3;

  @NonNull
  public final TextView sectionTab4;

  @NonNull
  public final TextView sectionTab5;

  @NonNull
  public final TextView sectionTab6;

  @NonNull
  public final TextView sectionTab7;

  @NonNull
  public final Toolbar toolbar;

  private ActivityAnimeScheduleBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView recyclerView, @NonNull Button searchButton, @NonNull TextView sectionTab0, @NonNull TextView sectionTab1, @NonNull TextView sectionTab2, @NonNull TextView sectionTab3, @NonNull TextView sectionTab4, @NonNull TextView sectionTab5, @NonNull TextView sectionTab6, @NonNull TextView sectionTab7, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.searchButton = searchButton;
    this.sectionTab0 = sectionTab0;
    this.sectionTab1 = sectionTab1;
    this.sectionTab2 = sectionTab2;
    this.sectionTab3 = sectionTab3;
    this.sectionTab4 = sectionTab4;
    this.sectionTab5 = sectionTab5;
    this.sectionTab6 = sectionTab6;
    this.sectionTab7 = sectionTab7;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAnimeScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the caller attaches getRoot itself.
    return bind(inflater.inflate(R.layout.activity_anime_schedule, null, false));
  }

  /**
   * Throws NullPointerException naming the first id the view tree lacks.
   */
  @NonNull
  public static ActivityAnimeScheduleBinding bind(@NonNull View rootView) {
    int id;
    // Each block sets id before its lookup, so after a break id holds the failed one; e.g. tabs 0
    // to 3 present and section_tab4 absent gives a message naming section_tab4, whatever follows.
    missingId: {
      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.search_button;
      Button searchButton = rootView.findViewById(id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.section_tab0;
      TextView sectionTab0 = rootView.findViewById(id);
      if (sectionTab0 == null) {
        break missingId;
      }

      id = R.id.section_tab1;
      TextView sectionTab1 = rootView.findViewById(id);
      if (sectionTab1 == null) {
        break missingId;
      }

      id = R.id.section_tab2;
      TextView sectionTab2 = rootView.findViewById(id);
      if (sectionTab2 == null) {
        break missingId;
      }

      id = R.id.section_tab3;
      TextView sectionTab3 = rootView.findViewById(id);
      if (sectionTab3 == null) {
        break missingId;
      }

      id = R.id.section_tab4;
      TextView sectionTab4 = rootView.findViewById(id);
      if (sectionTab4 == null) {
        break missingId;
      }

      id = R.id.section_tab5;
      TextView sectionTab5 = rootView.findViewById(id);
      if (sectionTab5 == null) {
        break missingId;
      }

      id = R.id.section_tab6;
      TextView sectionTab6 = rootView.findViewById(id);
      if (sectionTab6 == null) {
        break missingId;
      }

      id = R.id.section_tab7;
      TextView sectionTab7 = rootView.findViewById(id);
      if (sectionTab7 == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ActivityAnimeScheduleBinding((LinearLayout) rootView, recyclerView, searchButton, sectionTab0, sectionTab1, sectionTab2, sectionTab3, sectionTab4, sectionTab5, sectionTab6, sectionTab7, toolbar);
    }
    // getResourceName gives the full name with package, type and entry, e.g. pkg:id/section_tab4,
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: " + missingId);
  }
}
