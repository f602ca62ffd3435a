/*
 * Shows the detail screen for one anime and lets the user keep a memo, a weekly slot, a broadcast
 * time and a favorite mark for it. onCreate reads the integer "id" extra, opens a blocking spinner
 * and asks AnimeDetailPresenter for the record. The presenter answers through showAnime, which
 * fills the views, wires the link and search rows, starts the image load and closes the spinner;
 * the bitmap arrives later through onImageLoaded. Favorites, schedule and times are held in fields
 * keyed by the anime id as a string: onResume reloads them from the presenter, click handlers edit
 * them and refresh the views, and onPause writes them back.
 */
package jp.renronex.larappneo.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.IntStream;

import jp.renronex.larappneo.R;
import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.AnimeScheduleType;
import jp.renronex.larappneo.data.AnimeTime;
import jp.renronex.larappneo.data.LarAnime;

import app.anime2.AnimeDetailPresenter;

import util.AdLoader;

import app.schedule.AnimeDetailView;

public class AnimeActivity extends AppCompatActivity implements AnimeDetailView {
    @BindView(R.id.anime_image)
    ImageView animeImageView;
    @BindView(R.id.anime_image_hr)
    LinearLayout animeImageHr;
    @BindView(R.id.anime_title_text)
    TextView animeTitleTextView;
    @BindView(R.id.scheduleText)
    TextView scheduleText;
    @BindView(R.id.timeLinearLayout)
    LinearLayout timeLayout;
    @BindView(R.id.timeText)
    TextView timeText;
    @BindView(R.id.tool_bar)
    Toolbar toolbar;
    @BindView(R.id.wikipedia)
    LinearLayout wikipediaLayout;
    @BindView(R.id.wikipedia_hr)
    LinearLayout wikipediaHr;
    @BindView(R.id.Wikipedia_title_text)
    TextView wikipediaTitleTextView;
    @BindView(R.id.official_web_title_text)
    TextView officialWebTitleTextView;
    @BindView(R.id.official_web)
    LinearLayout officialWebLayout;
    @BindView(R.id.official_web_hr)
    LinearLayout officialHr;
    @BindView(R.id.websearch)
    LinearLayout webSearchText;
    @BindView(R.id.imagesearch)
    LinearLayout imageSearchText;
    @BindView(R.id.danimesearch)
    LinearLayout dAnimeSearchLayout;
    @BindView(R.id.danimegooglesearch)
    LinearLayout dAnimeGoogleSearchLayout;
    @BindView(R.id.primevideosearch)
    LinearLayout primeVideoSearchLayout;
    @BindView(R.id.netflixsearch)
    LinearLayout netflixSearchLayout;
    @BindView(R.id.memoText)
    TextView memoTextView;
    @BindView(R.id.cours_text)
    TextView coursTextView;
    @BindView(R.id.cours_image)
    ImageView coursImageView;
    @BindView(R.id.cour_layout)
    LinearLayout courLayout;
    @BindView(R.id.cours_time)
    TextView coursTimeTextView;
    @BindView(R.id.favorite_image)
    ImageView favoriteImage;
    @BindView(R.id.favoriteLayout)
    LinearLayout favoriteLayout;
    /**
     * Created on the first showProgress call and reused afterwards; dismissProgress checks for
     * null because it may run before any dialog exists.
     */
    private ProgressDialog progressDialog;

    AnimeDetailPresenter presenter;
    /**
     * Created in onCreate, so it is bound to the main thread; onImageLoaded posts through it so
     * the bitmap reaches the view on that thread whatever thread the presenter calls back on.
     */
    private Handler uiHandler;
    /**
     * Null until showAnime runs; the memo, schedule and time click handlers check it and return
     * early, so taps made while data is still loading do nothing.
     */
    private LarAnime anime;
    // お気に入り
    private Set<String> favoriteIds = new HashSet<>();
    // スケジュール登録
    private AnimeSchedule schedule = new AnimeSchedule();
    // 放送時間登録
    private AnimeTime times = new AnimeTime();

    /**
     * Opens a dialog prefilled with the stored memo. The length filter stops input at 100
     * characters, so longer text can be neither typed nor pasted. Only the positive button calls
     * saveMemo; cancel leaves the stored memo as it was.
     */
    @OnClick(R.id.memoText)
    public void onClickMemo() {
        if (anime == null) {
            return;
        }
        final int length = 100; // メモの文字数上限
        // The EditText sits inside a LinearLayout so that its LinearLayout.LayoutParams, and with
        // them the 16dp side margins, have a parent that applies them.
        final LinearLayout input = new LinearLayout(this);
        final EditText editText = new EditText(this);
        editText.setHint(length + "文字以内");
        editText.setText(this.presenter.loadMemo(anime.getId()));
        editText.requestFocus();
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });

        // editText の右,左にマージンを設ける
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(AdLoader.dpToPx(16), 0, AdLoader.dpToPx(16), 0);
        editText.setLayoutParams(params);

        input.addView(editText);

        new AlertDialog.Builder(this)
                .setTitle("メモ入力")
                .setMessage("メモを" + length + "文字まで保存できます。")
                .setView(input)
                .setPositiveButton("保存", (dialog, which) -> saveMemo(editText, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /** テキストを保存する */
    private void saveMemo(EditText editText, DialogInterface dialog, int which) {
        // An empty string is still handed to the presenter, and the view then shows the
        // memo_notext placeholder instead of a blank line.
        String text = editText.getText().toString();
        presenter.saveMemo(anime.getId(), text);
        if (text.length() == 0) {
            memoTextView.setText(getString(R.string.memo_notext));
        } else {
            memoTextView.setText(text);
        }
    }

    @OnClick(R.id.scheduleText)
    public void onClickSchedule() {
        if (anime == null) {
            return;
        }
        // Nine choices; the tapped position goes straight to AnimeScheduleType.fromInt, so the
        // order of this array must match the order that mapping expects.
        final String[] animeSchedules = new String[] {
                "月曜日",
                "火曜日",
                "水曜日",
                "木曜日",
                "金曜日",
                "土曜日",
                "日曜日",
                "不定期",
                "MY番組表から削除",
        };

        new AlertDialog.Builder(this)
                .setTitle("MY番組表に追加する曜日を選択してください。")
                .setItems(animeSchedules, (dialog, which) -> applySchedule(dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /** スケジュールを適用する */
    private void applySchedule(DialogInterface dialog, int which) {
        // The new type replaces any earlier slot for this id. The time row is made visible for
        // every choice and hidden again only for DELETE, which also drops the stored time and
        // resets its label, so a removed anime keeps no time in memory.
        AnimeScheduleType scheduleType = AnimeScheduleType.Companion.fromInt(which);
        this.schedule.addSchedule(String.valueOf(anime.getId()), scheduleType);
        updateScheduleText();
        timeLayout.setVisibility(View.VISIBLE);
        if (scheduleType == AnimeScheduleType.DELETE) {
            times.removeTime(String.valueOf(anime.getId()));
            timeText.setText(R.string.time_nothing_text);
            timeLayout.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.timeLinearLayout)
    public void onClickTime() {
        if (anime == null) {
            return;
        }
        // 時刻の選択ボックスを表示
        List<String> hourLabels = new LinkedList<>();
        // Hours 00 to 29 are offered, so hour 25 with minute 30 is stored as "25:30" instead of
        // rolling over to the next day.
        IntStream.range(0, 30).forEach(hour -> addHourLabel(hourLabels, hour));

        // 時刻を設定する
        String time = times.getTime(String.valueOf(anime.getId()));
        final NumberPicker hourPicker = new NumberPicker(this);
        // Blocking descendant focus keeps the pickers' inner text fields from taking focus and
        // opening the keyboard, so values change only by scrolling.
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setDisplayedValues(hourLabels.toArray(new String[0]));
        hourPicker.setMinValue(0);
        // Max is size minus one, so each picker value equals its list index and also the number
        // shown: value 7 displays "07".
        hourPicker.setMaxValue(hourLabels.size() - 1);
        hourPicker.setValue(Integer.parseInt(AdLoader.getHour(time)));
        List<String> minuteLabels = new LinkedList<>();
        IntStream.range(0, 60).forEach(minute -> addMinuteLabel(minuteLabels, minute));
        final NumberPicker minutePicker = new NumberPicker(this);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minutePicker.setDisplayedValues(minuteLabels.toArray(new String[0]));
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minuteLabels.size() - 1);
        minutePicker.setValue(Integer.parseInt(AdLoader.getMinute(time)));
        TextView textView = new TextView(this);
        textView.setText(":");
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.addView(hourPicker, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(textView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(minutePicker, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // OK passes both pickers to saveTime; cancel discards whatever was scrolled to.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("放送時間を設定してください")
                .setView(linearLayout)
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> saveTime(hourPicker, minutePicker, dialog1, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    /**
     * Zero-pads to two digits, so 5 becomes "05"; both label lists use the same format as
     * saveTime, keeping labels and stored text consistent.
     */
    private static void addMinuteLabel(List<String> labels, int minute) {
        labels.add(String.format(Locale.JAPAN, "%02d", minute));
    }

    private static void addHourLabel(List<String> labels, int hour) {
        labels.add(String.format(Locale.JAPAN, "%02d", hour));
    }

    /**
     * Builds "HH:mm" from the picker values: hour 1 and minute 5 give "01:05". The string is put
     * into times under the anime id and shown at once, but reaches storage only when onPause runs.
     */
    private void saveTime(NumberPicker hourPicker, NumberPicker minutePicker, DialogInterface dialog, int which) {
        int hour = hourPicker.getValue();
        int minute = minutePicker.getValue();
        String text = String.format(Locale.JAPAN, "%02d:%02d", hour, minute);
        times.addTime(String.valueOf(anime.getId()), text);
        timeText.setText(text);
    }

    /**
     * Flips membership of the anime id in favoriteIds and redraws the icon; the change stays in
     * memory until onPause saves the set.
     */
    private void toggleFavorite(LarAnime anime, View view) {
        final String searchId = String.valueOf(this.anime.getId());
        if (favoriteIds.contains(searchId)) {
            favoriteIds.remove(searchId);
        } else {
            favoriteIds.add(searchId);
        }
        updateFavoriteIcon(anime.getId());
    }

    /** アニメの詳細表示 */
    @Override
    public void showAnime(final LarAnime anime) {
        // Stored first because updateScheduleText, the favorite toggle and the click handlers all
        // read this field.
        this.anime = anime;
        this.updateFavoriteIcon(anime.getId());
        this.favoriteLayout.setOnClickListener(view -> toggleFavorite(anime, view));

        // getTelevisionTime is used as milliseconds since the epoch; this one date drives the cour
        // image, the current-cour mark and the year-month label.
        final Date date = new Date(anime.getTelevisionTime());

        // クール開始時期を画面に設定する
        int imageId = AdLoader.getCourImageResId(date);

        // The decoded resource is passed through AdLoader.processBitmap before it is displayed.
        Bitmap coursBitmap = BitmapFactory.decodeResource(this.getResources(), imageId, null);
        coursBitmap = AdLoader.processBitmap(coursBitmap);
        coursImageView.setImageBitmap(coursBitmap);
        String coursText = anime.getCourName();

        boolean isThisCours = AdLoader.isCurrentCour(date);
        // When the date lies in the current cour, a red "(今期)" tag is appended and the whole
        // string is parsed as HTML, so markup in the cour name is interpreted as well.
        String prefix = (isThisCours) ? " <font color='#ff0000'>(今期)</font>" : "";
        Spanned span = AdLoader.fromHtml(coursText + prefix);
        coursTextView.setText(span);
        // 年 and 月 are quoted literals; a date in month 4 shows as the four-digit year followed by
        // "年04月".
        SimpleDateFormat df = new SimpleDateFormat("yyyy'年'MM'月'", Locale.JAPAN);
        String coursDate = df.format(date);
        coursTimeTextView.setText(coursDate);

        courLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the cour row opens AnimeListActivity with the cour id converted to a
                // string and the cour name.
                Intent intent = new Intent(AnimeActivity.this, AnimeListActivity.class);
                intent.putExtra("id", Integer.toString(anime.getCoursId()));
                intent.putExtra("name", anime.getCourName());
                startActivity(intent);
            }

        });

        // スケジュールを表示
        updateScheduleText();

        toolbar.setTitle(anime.getTitle());
        animeTitleTextView.setText(anime.getTitle());
        animeTitleTextView.setTypeface(Typeface.DEFAULT_BOLD);

        // 公式サイト
        if (anime.getOfficialWebTitle().isEmpty()) {
            // An empty title hides the row and its divider and leaves no listener on them.
            officialWebLayout.setVisibility(View.GONE);
            officialHr.setVisibility(View.GONE);
        } else {
            officialWebTitleTextView.setText(anime.getOfficialWebTitle());
            // The URL travels on the view tag; the listener reads it back and hands it to
            // whichever app handles ACTION_VIEW for that URI.
            officialWebLayout.setTag(anime.getOfficialWebUrl());
            officialWebLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse((String)v.getTag());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browserIntent);
                }
            });
        }

        // ウィキペディア
        if (anime.getWikipediaTitle().isEmpty()) {
            // Same rule as the official site: an empty title hides the row and divider, otherwise
            // the tagged URL opens on tap.
            wikipediaLayout.setVisibility(View.GONE);
            wikipediaHr.setVisibility(View.GONE);
        } else {
            wikipediaTitleTextView.setText(anime.getWikipediaTitle());
            wikipediaLayout.setTag(anime.getWikipediaUrl());
            wikipediaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse((String)v.getTag());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browserIntent);
                }
            });
        }
        // WEB検索
        String queryWord = anime.getTitle().replace(" -","-");
        // queryWord is the title with " -" collapsed to "-", so "A -B" becomes "A-B"; it feeds the
        // web, image and site-restricted searches, while the direct store search below uses the
        // raw title.
        webSearchText.setTag(queryWord);
        webSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = (String) v.getTag();
                try {
                    // " アニメ" is appended before encoding, and URLEncoder turns the space into "+".
                    // UTF-8 is a charset every Java platform must support, so the catch only
                    // prints a trace.
                    Uri uri = Uri.parse("https://www.google.co.jp/search?q=" + URLEncoder.encode(query + " アニメ", "utf-8") + "&hl=ja-JP");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browserIntent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // image検索
        imageSearchText.setTag(queryWord);
        imageSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = (String) v.getTag();
                try {
                    // Same query as the web search; tbm=isch asks Google for image results.
                    Uri uri = Uri.parse("https://www.google.co.jp/search?q=" + URLEncoder.encode(query + " アニメ", "utf-8") + "&tbm=isch&hl=ja-JP");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browserIntent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // dアニメストア を検索
        dAnimeSearchLayout.setTag(anime.getTitle());
        dAnimeSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = (String) v.getTag();
                try {
                    // Calls the store's own search page with the unmodified title as searchKey.
                    Uri uri = Uri.parse("https://anime.dmkt-sp.jp/animestore/sch_pc" + "?searchKey=" + URLEncoder.encode(query, "utf-8"));
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browserIntent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // dアニメストア にある を検索
        dAnimeGoogleSearchLayout.setTag(queryWord);
        dAnimeGoogleSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = (String) v.getTag();
                try {
                    // The site restriction is appended already percent-encoded, %3A being ':', so
                    // only the title passes through URLEncoder.
                    Uri uri = Uri.parse("https://www.google.co.jp/search?q=" + URLEncoder.encode(query, "utf-8") + "+site%3Aanime.dmkt-sp.jp&hl=ja-JP");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browserIntent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // プライムビデオ にある を検索
        primeVideoSearchLayout.setTag(queryWord);
        primeVideoSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = (String) v.getTag();
                try {
                    // Adds the word "video" ahead of the site restriction to narrow the results.
                    Uri uri = Uri.parse("https://www.google.co.jp/search?q=" + URLEncoder.encode(query, "utf-8") + "+video+site%3Awww.amazon.co.jp&hl=ja-JP");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browserIntent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // Netflix にある を検索
        netflixSearchLayout.setTag(queryWord);
        netflixSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = (String) v.getTag();
                try {
                    // Same pattern as the other site searches, restricted to a different domain.
                    Uri uri = Uri.parse("https://www.google.co.jp/search?q=" + URLEncoder.encode(query, "utf-8") + "+site%3Awww.netflix.com&hl=ja-JP");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browserIntent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // 画像の読み込み
        showImage(anime);

        // An empty memo leaves the text view's existing text in place; only a non-empty memo
        // replaces it.
        String memo = this.presenter.loadMemo(anime.getId());
        if (memo.length() != 0) {
            memoTextView.setText(memo);
        }

        // Shows the stored time for this id, or the placeholder when none exists.
        final String searchId = String.valueOf(this.anime.getId());
        if (times.existsTime(searchId)) {
            timeText.setText(times.getTime(String.valueOf(this.anime.getId())));
        } else {
            timeText.setText(R.string.time_nothing_text);
        }

        // A DELETE schedule hides the time row, matching what applySchedule does when the user
        // removes the anime.
        if (this.schedule.getAnimeScheduleType(String.valueOf(this.anime.getId())) == AnimeScheduleType.DELETE) {
            timeLayout.setVisibility(View.GONE);
        }

        // Closes the spinner opened in onCreate; if the presenter never calls showAnime, the
        // spinner stays up and, being non-cancelable, blocks the screen.
        this.dismissProgress();
    }

    /** スケジュールのテキストを更新する */
    private void updateScheduleText() {
        // Starts from the add_schedule label; any type without a case below, DELETE included,
        // keeps that label.
        final AnimeScheduleType type = schedule.getAnimeScheduleType(String.valueOf(this.anime.getId()));
        int textId = R.string.add_schedule;
        switch (type) {
            case MONDAY:
                textId = R.string.monday;
                break;
            case TUESDAY:
                textId = R.string.tuesday;
                break;
            case WEDNESDAY:
                textId = R.string.wednesday;
                break;
            case THURSDAY:
                textId = R.string.thursday;
                break;
            case FRIDAY:
                textId = R.string.friday;
                break;
            case SATURDAY:
                textId = R.string.saturday;
                break;
            case SUNDAY:
                textId = R.string.sunday;
                break;
            case OCCASIONALLY:
                textId = R.string.occasionally;
                break;
        }
        String scheduleText = getString(textId);

        this.scheduleText.setText(scheduleText);
    }

    /** 画像を表示する */
    private void showImage(LarAnime anime) {
        // With an image object, the large URL is requested from the presenter and the result comes
        // back through onImageLoaded; without one, the image and its divider are hidden and no
        // load starts.
        if (anime.getImage() != null) {
            final int id = anime.getId();
            final String url = anime.getImage().getLarge();

            // 画像の読み込み
            this.presenter.loadImage(id, url);

            final String link = anime.getImage().getLink();
            // The image becomes tappable only when a link is present; an empty link leaves it
            // without a listener.
            if (!link.isEmpty()) {
                this.animeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(link);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(browserIntent);
                    }
                });
            }
        } else {
            this.animeImageView.setVisibility(View.GONE);
            this.animeImageHr.setVisibility(View.GONE);
        }
    }

    @Override
    public void onImageLoaded(final int imageId, final Bitmap bitmap) {
        // A null bitmap hides the image and its divider, so a failed load leaves no empty frame.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                animeImageView.setImageBitmap(bitmap);
                if (bitmap == null) {
                    animeImageView.setVisibility(View.GONE);
                    animeImageHr.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content must be set before ButterKnife.bind so the annotated views can be found; the
        // handler and presenter are created before loadAnimeDetail because its callbacks use both.
        setContentView(R.layout.anime_activity_layout);
        ButterKnife.bind(this);

        this.uiHandler = new Handler();
        this.presenter = new AnimeDetailPresenter(getApplicationContext(), this);

        // The "id" extra is read as a Serializable and unboxed to int, then passed to the
        // presenter as a decimal string.
        final int id = (int) getIntent().getSerializableExtra("id");
        this.showProgress("データ取得中");
        this.presenter.loadAnimeDetail(Integer.toString(id));

        setupToolbar();

        // 広告の表示
        final AdView adView = findViewById(R.id.adView);
        AdLoader.loadAd(this, adView);
    }

    private void setupToolbar() {
        // The toolbar is installed as the action bar so the home button reaches
        // onOptionsItemSelected.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void showProgress(String message) {
        // Reuses an existing dialog, so repeated calls update the message of the same spinner
        // rather than stacking dialogs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        // Not cancelable, so the back key cannot dismiss it; only dismissProgress closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /** ダイアログを非表示にする */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes this screen rather than navigating to a declared parent; super
        // still receives the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /** お気にアイコンを更新する */
    private void updateFavoriteIcon(int id) {
        // Ids are held as strings, so the int id is converted the same way here as in
        // toggleFavorite.
        final String searchId = String.valueOf(id);
        if (favoriteIds.contains(searchId)) {
            favoriteImage.setImageResource(R.drawable.favorite_on);
        } else {
            favoriteImage.setImageResource(R.drawable.favorite_off);
        }
    }

    /**
     * Favorites, schedule and times are reloaded through the presenter on every resume, so any
     * in-memory edits are replaced here. Edits made on this screen are written back only in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.favoriteIds = this.presenter.getFavorites();
        this.schedule = this.presenter.getSchedule();
        this.times = this.presenter.getTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The schedule is saved first, then times are passed with that schedule to
        // removeStaleTimes before saveTime, so what is saved is the pruned set.
        this.presenter.saveFavorites(favoriteIds);
        this.presenter.saveSchedule(this.schedule);
        this.presenter.removeStaleTimes(this.times, this.schedule);
        this.presenter.saveTime(this.times);
    }
}
