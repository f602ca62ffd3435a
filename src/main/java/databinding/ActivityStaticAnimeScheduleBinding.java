/*
 * Wraps one inflated schedule-screen layout and holds typed references to its toolbar, list,
 * favorites-only check box and the day and category buttons, so callers do not repeat view
 * lookups. inflate builds the view tree and passes it to bind. bind searches the tree once per id
 * and either returns a fully filled binding or throws, so no binding ever exists with a view
 * missing. Every field is final and is set once in the private constructor, so the references stay
 * tied to the one tree they came from.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import jp.renronex.larappneo.R;

/**
 * View binding for the activity_static_anime_schedule layout: the root view and the views the screen reads, looked up
 * by id.
 */
public final class ActivityStaticAnimeScheduleBinding {
  /**
   * Kept private and reached only through getRoot, which is the view an activity hands to
   * setContentView.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The public view fields are non-null by construction, because bind calls the constructor only
   * after every lookup has returned a view.
   */
  @NonNull
  public final CheckBox favoriteOnlyCheck;

  @NonNull
  public final Button fridayButton;

  @NonNull
  public final Button mondayButton;

  @NonNull
  public final Button notOnairButton;

  @NonNull
  public final Button occasionallyButton;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Button saturdayButton;

  @NonNull
  public final Button sundayButton;

  @NonNull
  public final Button thursdayButton;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Button tuesdayButton;

  @NonNull
  public final Button wednesdayButton;

  /**
   * Only bind calls this, passing the arguments in field order. Two Button arguments swapped would
   * still compile but would wire the wrong day to each field.
   */
  private ActivityStaticAnimeScheduleBinding(@NonNull LinearLayout rootView, @NonNull CheckBox favoriteOnlyCheck, @NonNull Button fridayButton, @NonNull Button mondayButton, @NonNull Button notOnairButton, @NonNull Button occasionallyButton, @NonNull RecyclerView recyclerView, @NonNull Button saturdayButton, @NonNull Button sundayButton, @NonNull Button thursdayButton, @NonNull Toolbar toolbar, @NonNull Button tuesdayButton, @NonNull Button wednesdayButton) {
    this.rootView = rootView;
    this.favoriteOnlyCheck = favoriteOnlyCheck;
    this.fridayButton = fridayButton;
    this.mondayButton = mondayButton;
    this.notOnairButton = notOnairButton;
    this.occasionallyButton = occasionallyButton;
    this.recyclerView = recyclerView;
    this.saturdayButton = saturdayButton;
    this.sundayButton = sundayButton;
    this.thursdayButton = thursdayButton;
    this.toolbar = toolbar;
    this.tuesdayButton = tuesdayButton;
    this.wednesdayButton = wednesdayButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflating with a null parent and attachToRoot false returns the layout's own root view, which
   * bind then searches. No parent layout params are applied to it.
   */
  @NonNull
  public static ActivityStaticAnimeScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_static_anime_schedule, null, false));
  }

  /**
   * Throws NullPointerException naming the first id the view tree lacks.
   */
  @NonNull
  public static ActivityStaticAnimeScheduleBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id of the
    // lookup that failed.
    int id;
    // Each break skips the return and lands on the throw below; passing all twelve checks reaches
    // the constructor. For example, if monday_button is absent, the favorite and friday checks
    // pass, id is set to monday_button, and the break reports that name.
    missingId: {
      id = R.id.favorite_only_check;
      CheckBox favoriteOnlyCheck = rootView.findViewById(id);
      if (favoriteOnlyCheck == null) {
        break missingId;
      }

      id = R.id.friday_button;
      Button fridayButton = rootView.findViewById(id);
      if (fridayButton == null) {
        break missingId;
      }

      id = R.id.monday_button;
      Button mondayButton = rootView.findViewById(id);
      if (mondayButton == null) {
        break missingId;
      }

      id = R.id.not_onair_button;
      Button notOnairButton = rootView.findViewById(id);
      if (notOnairButton == null) {
        break missingId;
      }

      id = R.id.occasionally_button;
      Button occasionallyButton = rootView.findViewById(id);
      if (occasionallyButton == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.saturday_button;
      Button saturdayButton = rootView.findViewById(id);
      if (saturdayButton == null) {
        break missingId;
      }

      id = R.id.sunday_button;
      Button sundayButton = rootView.findViewById(id);
      if (sundayButton == null) {
        break missingId;
      }

      id = R.id.thursday_button;
      Button thursdayButton = rootView.findViewById(id);
      if (thursdayButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tuesday_button;
      Button tuesdayButton = rootView.findViewById(id);
      if (tuesdayButton == null) {
        break missingId;
      }

      id = R.id.wednesday_button;
      Button wednesdayButton = rootView.findViewById(id);
      if (wednesdayButton == null) {
        break missingId;
      }

      // The cast requires the root itself to be a LinearLayout. Any other root type fails here
      // with ClassCastException rather than with the missing-view message.
      return new ActivityStaticAnimeScheduleBinding((LinearLayout) rootView, favoriteOnlyCheck, fridayButton, mondayButton, notOnairButton, occasionallyButton, recyclerView, saturdayButton, sundayButton, thursdayButton, toolbar, tuesdayButton, wednesdayButton);
    }
    // getResourceName turns the int id into its readable "package:type/entry" name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: " + missingId);
  }
}
