/*
 * Shows a user-editable anime ranking as a drag-to-reorder list and keeps favorites, order and
 * scroll position across pauses. onResume reads favorite ids and the saved order from the
 * presenter and asks it to load the ranking; the results come back through the RankingView
 * callbacks onRankingLoaded and onBitmapLoaded. onRankingLoaded sorts the list into the saved
 * order and installs a new adapter. The adapter holds the same list object as rankingAnimes, so
 * drags, deletes and the favorites-first sort all edit that one list. onPause writes favorites,
 * order and scroll position back through the presenter.
 */
package jp.renronex.larappneo.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdView;

import app.anime2.AnimeRankingPresenter;
import app.schedule.RankingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.renronex.larappneo.R;
import jp.renronex.larappneo.data.LarAnime;

import util.AdLoader;

public class AllRankingActivity extends AppCompatActivity implements RankingView {

    @BindView(R.id.animes)
    RecyclerView mRecyclerView;
    @BindView(R.id.favorite_filter_check_box)
    CheckBox mFavoriteFilterCheckBox;
    @BindView(R.id.tool_bar)
    Toolbar mToolbar;
    @BindView(R.id.progress)
    ProgressBar mProgressBar;

    private AnimeRankingPresenter presenter;
    /**
     * Favorite anime ids kept as decimal strings, so every lookup first converts the int id with
     * String.valueOf.
     */
    private Set<String> favoriteIds = new HashSet<>();
    /**
     * Once onRankingLoaded has run, this is the adapter's own list, so changing it in place
     * changes what the list shows.
     */
    private List<LarAnime> rankingAnimes = new LinkedList<>();
    /**
     * Bitmaps keyed by anime id, filled by onBitmapLoaded and read in onBindViewHolder; they are
     * never evicted while the activity lives.
     */
    private Map<Integer, Bitmap> imageCache = new HashMap<>();
    /**
     * Saved ids in display order; when it is empty, sortByRankingOrder keeps the loaded order.
     */
    private List<String> rankingOrder = new ArrayList<>();
    private Handler handler;
    /**
     * True only while a row is held in a drag, so image arrivals do not redraw the list during the
     * gesture.
     */
    private boolean dragging = false;
    /**
     * Scroll state captured in onPause and reapplied after the next ranking load; 0/0 means the
     * top of the list.
     */
    private int firstVisiblePosition = 0;
    private int firstVisibleOffset = 0;

    private void setupToolbar() {
        mToolbar.setTitle("ALLアニメランキング");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void openRankingWebPage(DialogInterface dialog, int which) {
        presenter.requestRanking("ALLアニメランキング", rankingAnimes);
    }

    @OnClick(R.id.search)
    public void onClickSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshList() {
        RankingAdapter adapter = (RankingAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Records the adapter position of the first visible row and how far its top sits from the
     * padded edge, for example a top of -30 with padding 0 gives an offset of -30.
     * scrollToPositionWithOffset in onRankingLoaded then puts that row back at the same pixel
     * offset.
     */
    private void saveScrollPosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

        View firstView = mRecyclerView.getChildAt(0);
        // With no child views, such as an empty list, the offset falls back to 0.
        if (firstView == null) {
            firstVisibleOffset = 0;
            return;
        }
        firstVisibleOffset = firstView.getTop() - mRecyclerView.getPaddingTop();
    }

    /**
     * A null cancel listener means Cancel only closes the dialog.
     */
    private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, null)
                ;
        dialog.create().show();
    }

    /**
     * Puts the loaded animes into the order of rankingOrder and appends any leftovers. For
     * example, order ["3","1"] with ids 1, 2 and 3 gives 3, 1, 2, where 2 is a leftover taken from
     * the HashMap in no set order. Duplicate ids in the input collapse to one entry, because later
     * entries overwrite earlier ones in the map.
     */
    private List<LarAnime> sortByRankingOrder(List<LarAnime> originalList) {
        List<LarAnime> animes = new ArrayList<>(originalList);
        Map<String, LarAnime> maps = new HashMap<>();
        if (rankingOrder.size() == 0) {
            return animes;
        }

        for (LarAnime anime : animes) {
            maps.put(String.valueOf(anime.getId()), anime);
        }

        List<LarAnime> newList = new ArrayList<>();
        for (String id : rankingOrder) {
            if (!maps.containsKey(id)) {
                continue;
            }
            newList.add(maps.get(id));
            // Removing the entry makes a repeated id in rankingOrder match only once, and leaves
            // just the unranked animes in the map.
            maps.remove(id);
        }

        if (maps.size() != 0) {
            newList.addAll(maps.values());
        }

        return new ArrayList<>(newList);
    }

    private void updateFavoriteIcon(int id, View favoriteImage) {
        String animeId = String.valueOf(id);
        boolean favorite = favoriteIds.contains(animeId);
        int resId = favorite ? R.drawable.favorite_on : R.drawable.favorite_off;
        ImageView imageView = (ImageView) favoriteImage;
        imageView.setImageResource(resId);
    }

    /**
     * Caches the bitmap and then redraws the list through the handler, which runs the refresh on
     * the thread that created it in onCreate. During a drag the refresh is skipped; clearView
     * refreshes when the drag ends, and that redraw picks up the cached image.
     */
    @Override
    public void onBitmapLoaded(int id, Bitmap bmp) {
        imageCache.put(id, bmp);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dragging) return;
                refreshList();
            }
        });
    }

    @Override
    public void onRankingLoaded(List<LarAnime> animes) {
        // The sorted copy becomes both rankingAnimes and the adapter's list, so the two share one
        // object from here on.
        rankingAnimes = sortByRankingOrder(animes);
        RankingAdapter adapter = new RankingAdapter(R.layout.all_ranking_list_item_layout, rankingAnimes);
        mRecyclerView.setAdapter(adapter);

        mProgressBar.setVisibility(View.GONE);

        ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                .scrollToPositionWithOffset(firstVisiblePosition, firstVisibleOffset);
    }

    @Override
    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_ranking_activity_layout);
        ButterKnife.bind(this);

        // A Handler made with no arguments uses the current thread's Looper, which during onCreate
        // is the main thread.
        handler = new Handler();
        presenter = new AnimeRankingPresenter(getApplicationContext(), this);
        setupToolbar();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Rows can be dragged up and down only, and no swipe flags are set.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                RankingAdapter adapter = (RankingAdapter) mRecyclerView.getAdapter();
                adapter.notifyItemMoved(fromPosition, toPosition);
                adapter.swapItems(fromPosition, toPosition);

                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // swipe is disabled
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    AnimeViewHolder animeViewHolder = (AnimeViewHolder) viewHolder;
                    animeViewHolder.linearLayout.setBackground(getResources().getDrawable(R.drawable.blue_background));
                    dragging = true;
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);

                AnimeViewHolder animeViewHolder = (AnimeViewHolder) viewHolder;
                animeViewHolder.linearLayout.setBackground(getResources().getDrawable(R.drawable.button_background));
                refreshList();
                dragging = false;
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        // The filter is applied in onBindViewHolder, so rebinding all rows is enough to show or
        // hide non-favorites.
        mFavoriteFilterCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshList();
                mRecyclerView.invalidate();
            }
        });

        AdView adView = findViewById(R.id.adView);
        AdLoader.loadAd(this, adView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Image loads are also cancelled in onPause; this call covers destruction.
        presenter.cancelImageLoads();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, but the result still comes from the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The adapter's list is saved as the new order, and the scroll position is stored in
        // fields for the next onRankingLoaded.
        super.onPause();
        // 各種保存処理
        presenter.saveFavorites(favoriteIds);
        presenter.cancelImageLoads();
        RankingAdapter adapter = (RankingAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            presenter.saveRankingIds(adapter.getAnimes());
        }
        saveScrollPosition();
    }

    @Override
    protected void onResume() {
        // Favorites and order are reread on every resume, and loadRanking leads to a fresh
        // onRankingLoaded, which replaces the adapter.
        super.onResume();

        // お気に入りアニメIDの読み込み
        favoriteIds = presenter.getFavorites();
        // ランキングIDの読み込み
        rankingOrder = presenter.getRankingIds();
        // ランキングのアニメを読み込む
        presenter.loadRanking(rankingOrder);
    }

    @OnClick(R.id.open_ranking_web)
    public void openRankingWeb() {
        showConfirmDialog(null,
                "アニメランキングメーカーのページでランキングを表示しますか？",
                (dialog, which) -> openRankingWebPage(dialog, which));
    }

    /**
     * After confirmation this moves favorites ahead of the rest in a stable way: each group keeps
     * its current relative order. The shared list is rewritten in place so the adapter sees the
     * change.
     */
    @OnClick(R.id.sort_up_favo)
    public void sortUpFavorite() {
        showConfirmDialog("確認",
                "お気に入りに設定しているアニメをランキング上位に移動します。よろしいですか？",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<LarAnime> animeList = new ArrayList<>(rankingAnimes);
                List<LarAnime> favAnimeList = new ArrayList<>();
                List<LarAnime> noFavAnimeList = new ArrayList<>();

                for (LarAnime anime : animeList) {
                    String animeId = String.valueOf(anime.getId());
                    if (favoriteIds.contains(animeId)) {
                        favAnimeList.add(anime);
                    } else {
                        noFavAnimeList.add(anime);
                    }
                }
                rankingAnimes.clear();
                rankingAnimes.addAll(favAnimeList);
                rankingAnimes.addAll(noFavAnimeList);

                refreshList();
                mRecyclerView.invalidate();
            }
        });
    }

    class AnimeViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        @BindView(R.id.ranking_number_text)
        TextView rankingNumberTextView;
        @BindView(R.id.title_text)
        TextView textView;
        @BindView(R.id.favorite_image)
        ImageView favoriteImageView;
        @BindView(R.id.anime_image)
        ImageView animeImage;
        @BindView(R.id.ranking_linear_layout)
        LinearLayout linearLayout;
        @BindView(R.id.deleteAllRanking)
        Button deleteAllRanking;

        public AnimeViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            ButterKnife.bind(this, itemView);
        }

        /**
         * Hiding with GONE keeps the row in the adapter, so rank numbers still count rows hidden
         * by the favorite filter.
         */
        public void setContentVisibility(int visibility) {
            itemView.setVisibility(visibility);

            rankingNumberTextView.setVisibility(visibility);
            textView.setVisibility(visibility);
            favoriteImageView.setVisibility(visibility);
            animeImage.setVisibility(visibility);
            deleteAllRanking.setVisibility(visibility);
            linearLayout.setVisibility(visibility);
        }
    }

    class RankingAdapter extends RecyclerView.Adapter<AnimeViewHolder> {

        private int layoutId;
        private List<LarAnime> animes;

        public RankingAdapter(int layout, List<LarAnime> animes) {
            layoutId = layout;
            this.animes = animes;
        }

        public List<LarAnime> getAnimes() {
            return animes;
        }

        @Override
        public int getItemCount() {
            return animes.size();
        }

        /**
         * Exchanges two entries only; it does not shift the entries in between.
         */
        public void swapItems(int fromPosition, int toPosition) {
            LarAnime fromAnimeHolder = animes.get(fromPosition);
            animes.set(fromPosition, animes.get(toPosition));
            animes.set(toPosition, fromAnimeHolder);
        }

        private void openAnimeDetail(LarAnime anime, View view) {
            Intent intent = new Intent(AllRankingActivity.this, AnimeActivity.class);
            intent.putExtra("id", anime.getId());
            startActivity(intent);
        }

        /**
         * Removes from rankingAnimes, which is the adapter's list, and then redraws all rows.
         */
        private void removeAt(int position, DialogInterface dialog, int which) {
            rankingAnimes.remove(position);
            refreshList();
        }

        private void confirmDelete(LarAnime anime, int position, View view) {
            showConfirmDialog("削除確認",
                    "ランキングから「" + anime.getTitle() + "」を削除しますか？",
                    (dialog, which) -> removeAt(position, dialog, which));
        }

        @Override
        public AnimeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(this.layoutId, viewGroup, false);
            return new AnimeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AnimeViewHolder animeViewHolder, int position) {
            LarAnime anime = animes.get(position);

            if (imageCache.get(anime.getId()) != null) {
                animeViewHolder.animeImage.setImageBitmap(imageCache.get(anime.getId()));
            } else {
                // Clearing the image stops a recycled row from showing the previous anime's
                // picture while the new one loads.
                animeViewHolder.animeImage.setImageBitmap(null);
                if (anime.getImage() != null) {
                    int id = anime.getId();
                    String url = anime.getImage().getMedium();
                    presenter.loadImage(id, url);
                }
            }
            animeViewHolder.rankingNumberTextView.setText(String.valueOf(position + 1));
            animeViewHolder.textView.setText(anime.getTitle());

            updateFavoriteIcon(anime.getId(), animeViewHolder.favoriteImageView);
            animeViewHolder.favoriteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String animeIdStr = String.valueOf(anime.getId());
                    if (favoriteIds.contains(animeIdStr)) {
                        favoriteIds.remove(animeIdStr);
                    } else {
                        favoriteIds.add(animeIdStr);
                    }
                    updateFavoriteIcon(anime.getId(), v);
                }
            });

            animeViewHolder.linearLayout.setId(animeViewHolder.getAdapterPosition());
            animeViewHolder.linearLayout.setOnClickListener(view -> openAnimeDetail(anime, view));
            animeViewHolder.deleteAllRanking.setOnClickListener(view -> confirmDelete(anime, position, view));

            boolean favoriteFilterEnabled = mFavoriteFilterCheckBox.isChecked();
            String animeIdStr = String.valueOf(anime.getId());
            boolean isFavorite = favoriteIds.contains(animeIdStr);

            if (favoriteFilterEnabled) {
                if (!isFavorite) {
                    animeViewHolder.setContentVisibility(View.GONE);
                } else {
                    animeViewHolder.setContentVisibility(View.VISIBLE);
                }
            } else {
                animeViewHolder.setContentVisibility(View.VISIBLE);
            }
        }
    }
}
