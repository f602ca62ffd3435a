/*
 * Shows a searchable list of anime titles where the user can mark favourites, add or remove
 * ranking entries and open a title's detail screen. A submitted query goes to the presenter, which
 * answers through onAnimesLoaded; that installs a fresh adapter over the results. Rows ask the
 * presenter for missing images, and onBitmapLoaded caches each bitmap by anime id and posts a full
 * list refresh through the handler. Favourite and ranking ids are read from the presenter in
 * onCreate and onResume, changed in place by row clicks, and written back in onPause.
 */
package jp.renronex.larappneo.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.renronex.larappneo.R;
import jp.renronex.larappneo.data.LarAnime;

import app.anime2.AnimeListPresenter;

import util.AdLoader;

import app.schedule.AnimeSearchView;

public class SearchActivity extends AppCompatActivity implements AnimeSearchView {

    @BindView(R.id.animes) RecyclerView mRecyclerView;
    @BindView(R.id.tool_bar) Toolbar mToolbar;
    @BindView(R.id.favorite_filter_check_box) CheckBox mFavoriteFilterCheckBox;

    private SearchView searchView;
    private AnimeListPresenter presenter;
    /**
     * Last submitted search text, kept so onCreateOptionsMenu can put it back into a rebuilt
     * search box.
     */
    private String query = "";
    /**
     * Favourite anime ids in string form, e.g. id 42 is stored as "42". onCreate and onResume
     * replace this set with the presenter's copy.
     */
    private Set<String> favoriteIds = new HashSet<>();
    /**
     * Ranking ids in the same string form. It has no initial value, so row binds depend on
     * onCreate having read it.
     */
    private List<String> rankingIds;
    private List<LarAnime> animes = new LinkedList<>();
    /**
     * Bitmaps keyed by anime id, filled by onBitmapLoaded and read on bind. Nothing here removes
     * entries, so a title from an earlier search reuses its image.
     */
    private Map<Integer, Bitmap> imageCache = new HashMap<>();
    private Handler handler;

    class AnimeViewHolder extends RecyclerView.ViewHolder{
        @BindView(R.id.title_text) TextView textView;
        @BindView(R.id.favorite_image) ImageView favoriteImageView;
        @BindView(R.id.anime_image) ImageView animeImage;
        @BindView(R.id.anime_card_view) CardView cardView;
        @BindView(R.id.addAllRanking) Button addRankingButton;
        View itemView;

        public AnimeViewHolder(View view){
            super(view);
            itemView = view;
            ButterKnife.bind(this, view);
        }

        /**
         * Setting GONE on the row root collapses the row, which is how the favourites filter hides
         * rows while they stay in the adapter.
         */
        public void setItemVisibility(int visibility) {
            itemView.setVisibility(visibility);
            textView.setVisibility(visibility);
            favoriteImageView.setVisibility(visibility);
            animeImage.setVisibility(visibility);
            cardView.setVisibility(visibility);
            addRankingButton.setVisibility(visibility);
        }

        /**
         * A ranked id gets the delete label on the red background, any other id the add label on
         * the default one. It runs on bind and after each toggle, so the button follows
         * rankingIds.
         */
        public void updateRankingButton(String animeId) {
            if (rankingIds.contains(animeId)) { // Checking if animeId exists in the List
                this.addRankingButton.setText(R.string.delete_ranking_button);
                this.addRankingButton.setBackground(getResources().getDrawable(R.drawable.curve_red_button_background));
            } else {
                this.addRankingButton.setText(R.string.add_ranking_button);
                this.addRankingButton.setBackground(getResources().getDrawable(R.drawable.curve_button_background));
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshList() {
        AnimeListAdapter animeListAdapter = (AnimeListAdapter) mRecyclerView.getAdapter();
        if (animeListAdapter != null) {
            animeListAdapter.notifyDataSetChanged();
        }
    }

    private void updateFavoriteIcon(int id, View favoriteImageView){
        String animeId = String.valueOf(id);
        boolean isFavorite = favoriteIds.contains(animeId);
        ((ImageView) favoriteImageView).setImageResource(isFavorite
                ? R.drawable.favorite_on
                : R.drawable.favorite_off
        );
    }

    @Override
    public void onBitmapLoaded(int id, Bitmap animeImage){
        imageCache.put(id, animeImage);

        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    class AnimeListAdapter extends RecyclerView.Adapter<AnimeViewHolder> {

        private List<LarAnime> animes;
        private int layoutResId;

        public AnimeListAdapter(int layoutResId, List<LarAnime> animes){
            this.layoutResId = layoutResId;
            this.animes = animes;
        }

        /**
         * Flips the id's membership in rankingIds in place. The change reaches storage only when
         * onPause saves the list.
         */
        private void toggleRanking(String animeId, AnimeViewHolder animeViewHolder, View addRankingButton) {
            if (rankingIds.contains(animeId)) {
                rankingIds.remove(animeId);
            } else {
                rankingIds.add(animeId);
            }
            animeViewHolder.updateRankingButton(animeId);
        }

        @Override
        public void onBindViewHolder(AnimeViewHolder animeViewHolder, int position){
            // The click listeners below capture this item, and each rebind replaces them with
            // listeners for the row's current item.
            LarAnime anime = animes.get(position);

            // A cached bitmap shows at once. Otherwise the image is cleared, so a recycled row
            // doesn't keep the previous title's picture, and a load is requested. Titles without
            // image data stay blank.
            if (imageCache.get(anime.getId()) != null) {
                animeViewHolder.animeImage.setImageBitmap(imageCache.get(anime.getId()));
            } else {
                animeViewHolder.animeImage.setImageBitmap(null);
                if(anime.getImage() != null){
                    presenter.loadImage(anime.getId(), anime.getImage().getMedium());
                }
            }

            animeViewHolder.textView.setText(anime.getTitle());
            updateFavoriteIcon(anime.getId(), animeViewHolder.favoriteImageView);

            animeViewHolder.favoriteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View favoriteImageView) {
                    String animeId = String.valueOf(anime.getId());
                    // Only this icon is redrawn. With the filter checked, an unfavourited row
                    // stays visible until the next rebind.
                    if(favoriteIds.contains(animeId)){
                        favoriteIds.remove(animeId);
                    }else{
                        favoriteIds.add(animeId);
                    }
                    updateFavoriteIcon(anime.getId(), favoriteImageView);
                }
            });

            animeViewHolder.cardView.setId(animeViewHolder.getAdapterPosition());
            animeViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchActivity.this, AnimeActivity.class);
                    // The detail screen receives the int id under the key "id".
                    intent.putExtra("id", anime.getId());
                    startActivity(intent);
                }
            });

            String animeId = String.valueOf(anime.getId());
            animeViewHolder.updateRankingButton(animeId);
            animeViewHolder.addRankingButton.setOnClickListener(view -> toggleRanking(animeId, animeViewHolder, view));

            boolean isFilterChecked = mFavoriteFilterCheckBox.isChecked();
            String animeIdString = String.valueOf(anime.getId());
            boolean isFavorite = favoriteIds.contains(animeIdString);
            // A row shows when the filter is off or the title is a favourite. For example, with
            // the filter checked and "42" missing from favoriteIds, the row is GONE.
            boolean shouldShow = !isFilterChecked || isFavorite;

            animeViewHolder.setItemVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }

        @Override
        public AnimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(this.layoutResId, parent, false);
            return new AnimeViewHolder(view);
        }

        @Override
        public int getItemCount(){
            return animes.size();
        }

    }

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        // Null or empty submissions are ignored. A real query is stored, sent to the presenter,
        // and clearing focus dismisses the keyboard.
        @Override
        public boolean onQueryTextSubmit(String query) {
            if(query != null && !query.equals("")){
                SearchActivity.this.query = query;
                presenter.loadAnimesByTitle(query);
                searchView.clearFocus();
            }
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing alone never triggers a search.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity_layout);
        ButterKnife.bind(this);

        // The handler is created on the main thread, so refreshes posted from onBitmapLoaded run
        // there.
        handler = new Handler();

        // ツールバーを有効にする
        setSupportActionBar(mToolbar);
        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        presenter = new AnimeListPresenter(getApplicationContext(), this);
        // The presenter must exist before these reads. Rows bound later rely on both collections
        // being non-null.
        favoriteIds = presenter.getFavorites();
        rankingIds = presenter.getRankingIds();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);

        // The filter is applied only at bind time, so each checkbox click rebinds all rows to
        // recompute their visibility.
        mFavoriteFilterCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshList();
                mRecyclerView.invalidate();
            }
        });

        // AdMob バナー
        AdView adView = findViewById(R.id.adView);
        AdLoader.loadAd(this, adView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.search_menu_search_view);
        // searchView stays null until the menu is built, and the listener set below is the only
        // way a search starts.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);
        searchView.requestFocus();

        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setTextColor(Color.WHITE);
        searchAutoComplete.setHintTextColor(Color.WHITE);

        // A stored query is put back without resubmitting it. With no query, the hint is shown
        // instead.
        if(!query.equals("")){
            searchView.setQuery(query, false);
        }else{
            searchView.setQueryHint("キーワード");
        }

        searchView.setOnQueryTextListener(queryListener);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending image loads are cancelled so no bitmap callback arrives for a destroyed screen.
        presenter.cancelImageLoads();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The in-place edits from row clicks are saved before image loads stop. onResume reads
        // both collections back.
        presenter.saveFavorites(favoriteIds);
        presenter.saveRankingIds(rankingIds);
        presenter.cancelImageLoads();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both collections are replaced with the presenter's stored copies, and the rows rebind so
        // icons and ranking buttons match them.
        favoriteIds = presenter.getFavorites();
        rankingIds = presenter.getRankingIds();
        refreshList();
    }

    @Override
    public void onAnimesLoaded(List<LarAnime> animes) {
        // Each result set gets a new adapter. Loads for the old rows are cancelled, and the filter
        // is unchecked so every new result shows.
        presenter.cancelImageLoads();
        mFavoriteFilterCheckBox.setChecked(false);
        this.animes = animes;
        AnimeListAdapter animeListAdapter = new AnimeListAdapter(R.layout.search_anime_list_item_layout, animes);
        mRecyclerView.setAdapter(animeListAdapter);
    }
}
