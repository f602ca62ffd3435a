/*
 * Binds the views of an AnimeActivity layout to the activity's fields and wires three click
 * handlers, then reverses all of it in unbind. The constructor looks up each view by id under the
 * source view, casts it to the field's type, and keeps the three clickable views in its own fields
 * so unbind can detach their listeners. unbind works once: it clears the target reference first,
 * so a second call throws. Between construction and unbind, the activity's fields hold the found
 * views.
 */
package jp.renronex.larappneo.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.renronex.larappneo.R;

public class AnimeActivity_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity; set to null by unbind, and that null doubles as the "already
   * cleared" flag checked there.
   */
  private AnimeActivity target;

  /**
   * Kept only so unbind can remove this view's click listener; the activity's timeLayout field
   * points at the same view but is nulled separately.
   */
  private View viewTimeLinearLayout;

  private View viewScheduleLinearLayout;

  private View viewMemoLayout;

  @UiThread
  public AnimeActivity_ViewBinding(final AnimeActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing under source or the view is of another type; the
    // quoted string names the field in that error message.
    target.coursImageView = Utils.findRequiredViewAsType(source, R.id.cours_image, "field 'coursImageView'", ImageView.class);
    target.animeImageView = Utils.findRequiredViewAsType(source, R.id.anime_image, "field 'animeImageView'", ImageView.class);
    target.animeImageHr = Utils.findRequiredViewAsType(source, R.id.anime_image_hr, "field 'animeImageHr'", LinearLayout.class);
    target.memoTextView = Utils.findRequiredViewAsType(source, R.id.memoText, "field 'memoTextView'", TextView.class);
    target.coursTextView = Utils.findRequiredViewAsType(source, R.id.cours_text, "field 'coursTextView'", TextView.class);
    target.animeTitleTextView = Utils.findRequiredViewAsType(source, R.id.anime_title_text, "field 'animeTitleTextView'", TextView.class);
    target.coursTimeTextView = Utils.findRequiredViewAsType(source, R.id.cours_time, "field 'coursTimeTextView'", TextView.class);
    target.courLayout = Utils.findRequiredViewAsType(source, R.id.cour_layout, "field 'courLayout'", LinearLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'toolbar'", Toolbar.class);
    target.officialWebTitleTextView = Utils.findRequiredViewAsType(source, R.id.official_web_title_text, "field 'officialWebTitleTextView'", TextView.class);
    target.officialWebLayout = Utils.findRequiredViewAsType(source, R.id.official_web, "field 'officialWebLayout'", LinearLayout.class);
    target.wikipediaTitleTextView = Utils.findRequiredViewAsType(source, R.id.Wikipedia_title_text, "field 'wikipediaTitleTextView'", TextView.class);
    target.wikipediaLayout = Utils.findRequiredViewAsType(source, R.id.wikipedia, "field 'wikipediaLayout'", LinearLayout.class);
    target.webSearchText = Utils.findRequiredViewAsType(source, R.id.websearch, "field 'webSearchText'", LinearLayout.class);
    target.imageSearchText = Utils.findRequiredViewAsType(source, R.id.imagesearch, "field 'imageSearchText'", LinearLayout.class);
    target.dAnimeSearchLayout = Utils.findRequiredViewAsType(source, R.id.danimesearch, "field 'dAnimeSearchLayout'", LinearLayout.class);
    target.dAnimeGoogleSearchLayout = Utils.findRequiredViewAsType(source, R.id.danimegooglesearch, "field 'dAnimeGoogleSearchLayout'", LinearLayout.class);
    target.primeVideoSearchLayout = Utils.findRequiredViewAsType(source, R.id.primevideosearch, "field 'primeVideoSearchLayout'", LinearLayout.class);
    target.netflixSearchLayout = Utils.findRequiredViewAsType(source, R.id.netflixsearch, "field 'netflixSearchLayout'", LinearLayout.class);
    target.officialHr = Utils.findRequiredViewAsType(source, R.id.official_web_hr, "field 'officialHr'", LinearLayout.class);
    target.wikipediaHr = Utils.findRequiredViewAsType(source, R.id.wikipedia_hr, "field 'wikipediaHr'", LinearLayout.class);
    target.scheduleText = Utils.findRequiredViewAsType(source, R.id.scheduleText, "field 'scheduleText'", TextView.class);
    target.favoriteLayout = Utils.findRequiredViewAsType(source, R.id.favoriteLayout, "field 'favoriteLayout'", LinearLayout.class);
    target.favoriteImage = Utils.findRequiredViewAsType(source, R.id.favorite_image, "field 'favoriteImage'", ImageView.class);
    // Looked up once and reused both for the timeLayout field (via castView) and for the click
    // listener, which is why the description names both the field and the method.
    view = Utils.findRequiredView(source, R.id.timeLinearLayout, "field 'timeLayout' and method 'onClickTime'");
    target.timeLayout = Utils.castView(view, R.id.timeLinearLayout, "field 'timeLayout'", LinearLayout.class);
    viewTimeLinearLayout = view;
    // ButterKnife's debouncing listener drops a click that arrives while an earlier one is still
    // pending, so a quick double tap calls onClickTime only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTime();
      }
    });
    target.timeText = Utils.findRequiredViewAsType(source, R.id.timeText, "field 'timeText'", TextView.class);
    // The schedule layout has no field on the activity; only its click is bound, so this class
    // keeps the only reference to it.
    view = Utils.findRequiredView(source, R.id.scheduleLinearLayout, "method 'onClickSchedule'");
    viewScheduleLinearLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSchedule();
      }
    });
    // Like the schedule layout, the memo layout exists here only to carry the onClickMemo handler.
    view = Utils.findRequiredView(source, R.id.memo_layout, "method 'onClickMemo'");
    viewMemoLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMemo();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AnimeActivity target = this.target;
    // Guards against a second unbind or an unbind after a failed construction, where the target
    // would already be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so if a later step throws, another unbind still stops
    // at the guard above.
    this.target = null;

    target.coursImageView = null;
    target.animeImageView = null;
    target.animeImageHr = null;
    target.memoTextView = null;
    target.coursTextView = null;
    target.animeTitleTextView = null;
    target.coursTimeTextView = null;
    target.courLayout = null;
    target.toolbar = null;
    target.officialWebTitleTextView = null;
    target.officialWebLayout = null;
    target.wikipediaTitleTextView = null;
    target.wikipediaLayout = null;
    target.webSearchText = null;
    target.imageSearchText = null;
    target.dAnimeSearchLayout = null;
    target.dAnimeGoogleSearchLayout = null;
    target.primeVideoSearchLayout = null;
    target.netflixSearchLayout = null;
    target.officialHr = null;
    target.wikipediaHr = null;
    target.scheduleText = null;
    target.favoriteLayout = null;
    target.favoriteImage = null;
    target.timeLayout = null;
    target.timeText = null;

    // Each anonymous listener captures the target activity, so the listener is removed before the
    // reference is dropped; otherwise the view would keep the activity reachable after unbind.
    viewTimeLinearLayout.setOnClickListener(null);
    viewTimeLinearLayout = null;
    viewScheduleLinearLayout.setOnClickListener(null);
    viewScheduleLinearLayout = null;
    viewMemoLayout.setOnClickListener(null);
    viewMemoLayout = null;
  }
}
