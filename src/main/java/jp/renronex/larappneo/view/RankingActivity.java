/*
 * Shows one ranking as a list the user can reorder, and drives image export, sharing and favorites
 * for it. onCreate reads the ranking id and name from the starting intent, loads favorites and any
 * saved order through the RankingManager, and starts the fetch. The manager answers through
 * onRankingLoaded, which reorders the items and installs a RankingAdapter over that same list, and
 * through onThumbnailLoaded, which fills thumbnailCache and rebinds on the UI thread. Dragging
 * swaps entries in the shared rankingItems list, and the isDragging flag holds off rebinding until
 * the drag ends. onPause writes favorites and the current order back and cancels pending loads.
 */
package jp.renronex.larappneo.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.renronex.larappneo.R;
import jp.renronex.larappneo.data.LarAnime;

import app.anime2.RankingManager;

import util.AppLog;
import util.AdLoader;

import app.schedule.RankingView2;

public class RankingActivity extends AppCompatActivity implements RankingView2 {
    // ユーザーのお気に入りアニメリスト格納用
    private Set<String> favoriteIds = new HashSet<>();
    @BindView(R.id.animes) RecyclerView mRecyclerView;
    // お気に入りフィルター用チェックボックス
    @BindView(R.id.favorite_filter_check_box) CheckBox mFavoriteFilterCheckBox;
    // 親activityから受け取ったタイトル名を指定するためのToolbar
    @BindView(R.id.tool_bar) Toolbar mToolbar;
    // ランキング表示用プログレスバー
    @BindView(R.id.progress) ProgressBar mProgressBar;

    // ランキングのアニメリスト
    private List<LarAnime> rankingItems = new LinkedList<>();
    // 画像キャッシュ用(アニメID to Bitmap)
    private Map<Integer, Bitmap> thumbnailCache = new HashMap<>();
    // 順番保存用配列
    private List<String> savedOrder = new ArrayList<>();
    /**
     * Created in onCreate and used for loading, saving, permission checks and image creation; its
     * results come back through the RankingView2 methods of this class.
     */
    private RankingManager rankingManager;
    // 画像生成中などの処理時に待ち受け表示するためのダイアログ
    private ProgressDialog progressDialog;
    // 親activityから受け取ったランキングのID
    private String currentId;
    // UIスレッドでリスト表示を更新するためのハンドラ
    private Handler handler;
    // 現在アニメ画像ドラッグアンドドロップ中か否か(アニメ画像読み込み更新と処理の衝突回避)
    private boolean isDragging = false;
    // 親activityから受け取ったタイトル名
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ranking_activity_layout);
        // Binding must follow setContentView, because it looks up the annotated views and button
        // handlers in the layout that was just set.
        ButterKnife.bind(this);

        // ハンドラ作成
        this.handler = new Handler();

        // 親activityから受け取ったランキングのID
        currentId = (String) getIntent().getSerializableExtra("id");

        // ランキング画面用コントローラー
        rankingManager = new RankingManager(getApplicationContext(), this);

        setupToolbar();

        // Ids are kept as strings; every lookup converts the int anime id with String.valueOf
        // before comparing.
        favoriteIds = rankingManager.loadFavoriteIds();

        // 保存済みの順番を読み込む
        savedOrder = rankingManager.loadSavedOrder(currentId);

        // ランキング情報を取得
        rankingManager.fetchRanking(currentId);

        // No adapter is set here; one appears only in onRankingLoaded, so until then getAdapter()
        // returns null and refreshList and onPause skip their adapter work.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setHasFixedSize(true);
        // layoutManagerを適用
        mRecyclerView.setLayoutManager(layoutManager);
        // Only vertical drag flags are given and swipe flags are zero, so rows can be dragged up
        // or down but never swiped away.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder source,
                                  RecyclerView.ViewHolder target) {
                // アクションが発生したときに呼ばれる
                // 呼ばれるタイミングは、ドラッグなどでviewが移動したとき
                final int fromPos = source.getAdapterPosition();
                final int toPos = target.getAdapterPosition();
                // ドラッグなどで移動したviewをアダプタに通知
                final RankingAdapter adapter = (RankingAdapter) mRecyclerView.getAdapter();
                // notifyItemMoved animates the move, and swapItems exchanges the two entries in
                // the adapter's list, which is the same object as rankingItems. For example,
                // dragging row 2 onto row 1 swaps indices 1 and 0.
                adapter.notifyItemMoved(fromPos, toPos);
                adapter.swapItems(fromPos, toPos);

                // Returning true tells ItemTouchHelper that the move was applied, so it keeps
                // tracking the dragged view from its new position.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // スワイプ(今回は無効)
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // 選択状態(移動中)から通常状態に戻るときに呼ばれる
                AnimeViewHolder holder = (AnimeViewHolder) viewHolder;
                // 背景を通常のものに戻す
                holder.linearLayout.setBackground(getResources().getDrawable(R.drawable.button_background));
                // Rebinding after the drop renumbers the visible rows, since the rank text is
                // position + 1 and the moves during the drag only animated the rows.
                refreshList();
                // Clearing the flag lets thumbnail callbacks rebind again. Callbacks that came in
                // during the drag skipped their rebind, but their bitmaps were already cached and
                // show on the rebind just above.
                isDragging = false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Only the start of a drag is handled here. On release the action state becomes
                // idle with a null holder, and clearView restores the background instead.
                super.onSelectedChanged(viewHolder, actionState);
                // 選択状態が変化したときに呼ばれる
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    AnimeViewHolder holder = (AnimeViewHolder) viewHolder;
                    // ドラッグ中のアイテムの背景色を変える
                    holder.linearLayout.setBackground(getResources().getDrawable(R.drawable.blue_background));
                    // 移動中の更新スキップ
                    isDragging = true;
                }
            }
        });

        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        // onBindViewHolder reads isChecked on every bind, so a full rebind is what applies or
        // lifts the favorite filter.
        mFavoriteFilterCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshList();
                mRecyclerView.invalidate();
            }
        });

        AdLoader.loadAd(this, findViewById(R.id.adView));
    }

    /**
     * ツールバーのセットアップ
     */
    private void setupToolbar() {
        // The same "name" extra is read again in shareToTwitter for the share text, and title also
        // heads the exported ranking.
        title = (String) getIntent().getSerializableExtra("name");
        mToolbar.setTitle(title);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * onDestroy時のオーバーライド
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        rankingManager.cancelTasks();
        // Closing the dialog here keeps a showing progress dialog from staying attached to a
        // finished activity.
        dismissProgressDialog();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding asks again for the thumbnails whose loads the last pause cancelled.
        refreshList();
    }

    /**
     * 非操作時のバックグランド時状態のオーバーライド
     */
    @Override
    protected void onPause() {
        super.onPause();
        // ローカルストレージにお気に入り情報を保存
        rankingManager.saveFavoriteIds(favoriteIds);
        // Pending thumbnail loads are cancelled on every pause, not only in onDestroy; onResume
        // asks for them again.
        rankingManager.cancelTasks();
        // ローカルストレージにランキング順番情報を保存
        RankingAdapter adapter = (RankingAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            // What is saved is the adapter's list as it stands now, including drags and favorite
            // sorting; restoreOrder reads it back the next time the screen is created.
            rankingManager.saveRankingOrder(currentId, adapter.getItems());
        }
    }

    /**
     * ランキング情報を受け取った際に呼ばれる
     */
    @Override
    public void onRankingLoaded(List<LarAnime> animes) {
        // The adapter wraps rankingItems itself, not a copy, so later changes to rankingItems,
        // such as sorting and swaps, show on the next rebind.
        this.rankingItems = restoreOrder(animes);
        RankingAdapter adapter = new RankingAdapter(R.layout.ranking_list_item_layout, this.rankingItems);
        mRecyclerView.setAdapter(adapter);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * 画像キャッシュ読み込み終了した際に呼ばれる
     */
    @Override
    public void onThumbnailLoaded(int animeId, Bitmap bitmap) {
        // The cache is written before the drag check, so a bitmap that arrives mid-drag is kept.
        // The post moves the rebind onto the thread that created the handler in onCreate.
        thumbnailCache.put(animeId, bitmap);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isDragging) {
                    // ドラック(移動)中はリスト表示更新しない
                    return;
                }
                refreshList();
            }
        });
    }

    /**
     * 画像生成完了時に呼ばれる
     */
    @Override
    public void onImageSaved(String filePath, String message) {
        // プログレスダイアログを終了
        dismissProgressDialog();
        // An empty path means the save failed; message then explains why, and it is shown in place
        // of opening a viewer.
        if (filePath.isEmpty()) {
            // エラー時処理
            showDialog("画像保存エラー", message, null);
            return;
        }

        // ファイルパスからのUri取得にFileProviderを使う
        File newFile = new File(filePath);
        // A content Uri from this FileProvider authority, together with the grant flags below,
        // lets the viewer app open the saved file.
        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "jp.renronex.larappneo.fileprovider", newFile);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // If no app can show images, the error is only logged and the user gets no further
        // feedback.
        try {
            startActivity(intent);
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 is the save button's and code 2 the post button's. A grant continues into the
        // flow of the button that asked.
        if (requestCode == 1 || requestCode == 2) {
            // A result array that is empty or not granted counts as a denial. While the system can
            // still show the prompt, the denial is silent and a later tap on the button asks
            // again.
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 「今後表示しない」にチェックを入れている場合の処理
                    showDialog("パーミッション取得エラー", getString(R.string.permission_error_message), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    });
                }
                return;
            }
            if (requestCode == 2) {
                postTwitter();
            } else {
                createRankingListImage();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * アプリ設定画面を開く
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package Uri points the settings screen at this app's own detail page, where storage
        // access can be granted by hand.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * ランキング一覧を画像生成してTwitter投稿する
     */
    @OnClick(R.id.post_twitter)
    public void postTwitter() {
        // Request code 2 is handled in onRequestPermissionsResult.
        if (!rankingManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2)) {
            // パーミッションの確認
            return;
        }
        // The item index becomes which in generateTwitterImage: 0 asks for 5 entries, 1 asks for
        // 10, and any other index asks for 20.
        String[] items = {"TOP5", "TOP10", "TOP20"};
        showChoiceDialog("Twitter投稿するTOPランキングを選択してください", items, (dialog, which) -> RankingActivity.this.generateTwitterImage(dialog, which));
    }

    /**
     * ランキング一覧を画像生成端末に保存する
     */
    @OnClick(R.id.create_ranking_list_image)
    public void createRankingListImage() {
        if (!rankingManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)) {
            // パーミッションの確認
            return;
        }
        String[] items = {"TOP5", "TOP10", "TOP20"};
        showChoiceDialog("作成するTOPランキングを選択してください。", items, (dialog, which) -> RankingActivity.this.generateTopImage(dialog, which));
    }

    /**
     * 公式ランキングページを開くボタン押下時処理
     */
    @OnClick(R.id.open_ranking_web)
    public void openRankingWeb() {
        // Only OK continues into exportRankingList; cancel has no listener and only closes the
        // dialog.
        showConfirmDialog(null, "アニメランキングメーカーのページでランキングを表示しますか？", (dialog, which) -> RankingActivity.this.exportRankingList(dialog, which));
    }


    /**
     * ランキング一覧を公式ランキングメーカーのページに受け渡して開く
     */
    private void exportRankingList(DialogInterface dialog, int which) {
        // The heading is the toolbar title plus a fixed suffix, and the items go out in their
        // current on-screen order, including drags that are not yet saved.
        rankingManager.openRankingMaker(title + "アニメランキング", this.rankingItems);
    }


    /**
     * TOPランキング画像を生成して端末に保存して開く
     */
    private void generateTopImage(DialogInterface dialog, int which) {
        // The dialog cannot be cancelled. Only onImageSaved, shareToTwitter or onDestroy closes it.
        showProgress("画像生成中");
        // rankingItems is the adapter's list once the ranking has loaded, and empty before.
        List<LarAnime> animeItems = rankingItems;
        // which is the index of the tapped row. For example, TOP10 is index 1, so 10 entries are
        // requested.
        if (which == 0) {
            rankingManager.createRankingImage(animeItems, 5);
        } else if (which == 1) {
            rankingManager.createRankingImage(animeItems, 10);
        } else {
            rankingManager.createRankingImage(animeItems, 20);
        }
    }


    /**
     * TOPランキング画像を生成してTwitter投稿する
     */
    private void generateTwitterImage(DialogInterface dialog, int which) {
        // The dialog is shown before the request so that it is already up when the manager reports
        // back and dismisses it.
        showProgress("画像生成中");
        // rankingItems is the adapter's list once the ranking has loaded, and empty before.
        List<LarAnime> animeItems = rankingItems;
        if (which == 0) {
            rankingManager.createTwitterImage(animeItems, 5);
        } else if (which == 1) {
            rankingManager.createTwitterImage(animeItems, 10);
        } else {
            rankingManager.createTwitterImage(animeItems, 20);
        }
    }

    /**
     * 画像生成時のプログレスダイアログを閉じる
     */
    private void dismissProgressDialog() {
        // Guards calls made before any image job created the dialog, such as onDestroy. dismiss
        // keeps the instance for showProgress to reuse.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * お気に入りのアニメを上位に移動するボタン押下時処理
     */
    @OnClick(R.id.sort_up_favo)
    public void sortUpFavorite() {
        showConfirmDialog("確認", "お気に入りに設定しているアニメをランキング上位に移動します。よろしいですか？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The split is stable: favorites keep their relative order and move ahead of the
                // rest. For example, A,B,C,D with B and D marked becomes B,D,A,C. The copy is
                // needed because rankingItems is cleared below.
                List<LarAnime> inputAnimes = new ArrayList<>(rankingItems);
                List<LarAnime> favoriteAnimes = new ArrayList<>();
                List<LarAnime> nofavoriteAnimes = new ArrayList<>();

                for (LarAnime anime : inputAnimes) {
                    String animeId = String.valueOf(anime.getId());
                    if (favoriteIds.contains(animeId)) {
                        favoriteAnimes.add(anime);
                    } else {
                        nofavoriteAnimes.add(anime);
                    }
                }

                // Refilling the same list object keeps the adapter, which holds that object, in
                // step. The new order is written to storage only at the next onPause.
                rankingItems.clear();
                rankingItems.addAll(favoriteAnimes);
                rankingItems.addAll(nofavoriteAnimes);
                refreshList();
                mRecyclerView.invalidate();
            }
        });
    }

    /**
     * プログレスダイアログを表示する
     */
    private void showProgress(String message) {
        // One dialog instance is reused; each call resets its style, message and cancel setting
        // before showing it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Spinner(くるくる)表示スタイルを指定
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false); // Backボタンで閉じられないようにする
        progressDialog.show();
    }

    /**
     * Toolbar backIcon押下時にActivity終了
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() closes the screen, and the super call still runs for any item, with its
            // result returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * コントローラー経由でTwitter公式アプリを開く
     */
    @Override
    public void shareToTwitter(String picturePath, String errorMessage) {
        // プログレスダイアログを終了
        dismissProgressDialog();

        if (picturePath.isEmpty()) {
            // エラー時処理
            showDialog("画像保存エラー", errorMessage, null);
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // Fixing the target package makes startActivity throw ActivityNotFoundException when
            // that app is absent, which leads to the store prompt below.
            intent.setPackage("com.twitter.android");
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_TEXT, (String) getIntent().getSerializableExtra("name") + "のアニメランキング https://play.google.com/store/apps/details?id=jp.renronex.larappneo&hl=ja");
            // Here the path is parsed directly as a Uri, unlike onImageSaved, which builds one
            // through FileProvider.
            Uri imageUri = Uri.parse(picturePath);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showConfirmDialog("確認", "Twitter公式アプリがインストールされていないためGoogle Playを開きます。", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the store page for the package that the share intent targeted.
                    intent.setData(Uri.parse("market://details?id=com.twitter.android"));
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * 任意のURLを開く
     */
    @Override
    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * 表示中のリストを更新する
     */
    private void refreshList() {
        // 表示中のリストを更新する
        @SuppressLint("NotifyDataSetChanged") RankingAdapter adapter = (RankingAdapter) mRecyclerView.getAdapter();
        // Null until onRankingLoaded has set an adapter, so early thumbnail callbacks and onResume
        // skip the rebind. A rebind calls onBindViewHolder again, which requests any thumbnails
        // still missing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 保存済みの順番をランキングリストに適用する
     */
    private List<LarAnime> restoreOrder(List<LarAnime> animeItems) {

        // Saved ids come first, in saved order. Fetched items not in the save are appended in
        // fetched order. Example: saved ["3","1"] and fetched 1, 2, 3, 4 give 3, 1, 2, 4.
        List<LarAnime> sourceItems = new ArrayList<>(animeItems);
        // IDをキーにしたアニメのマップ
        Map<String, LarAnime> animesById = new LinkedHashMap<>();

        // 順番保存用配列がまだない場合の判定
        if (savedOrder.size() == 0) {
            // A fresh copy is returned even here, so the adapter never holds the list object that
            // the manager passed in.
            return sourceItems;
        }

        // IDをキーにしたマップを作成
        for (LarAnime anime : sourceItems) {
            // Keys use the same string form as the saved ids. A duplicate id keeps the first
            // item's position but the last item as its value, so the output has one entry fewer.
            animesById.put(String.valueOf(anime.getId()), anime);
        }

        List<LarAnime> outputItems = new ArrayList<>();

        // order順(保存用)にリスト再構築
        for (String orderId : savedOrder) {
            // Saved ids that are missing from the fetch are skipped. Removing each match stops it
            // being added twice and leaves only unsaved items for the append step.
            if (animesById.containsKey(orderId)) {
                outputItems.add(animesById.get(orderId));
                animesById.remove(orderId);
            }
        }

        // 保存外にあったアイテムを付け足す
        if (animesById.size() != 0) {
            // values() follows insertion order, which is the fetched order.
            outputItems.addAll(animesById.values());
        }

        // The result is an ArrayList, so the index-based get and set calls in swapItems and
        // onBindViewHolder stay cheap.
        return new ArrayList<>(outputItems);
    }

    /**
     * アニメ情報表示用のAdapterクラス
     */
    class RankingAdapter extends RecyclerView.Adapter<AnimeViewHolder> {
        private int layoutResId;
        private List<LarAnime> items;

        public RankingAdapter(int layoutResId, List<LarAnime> items) {
            this.layoutResId = layoutResId;
            this.items = items;
        }

        public List<LarAnime> getItems() {
            return this.items;
        }

        /**
         * Both indices must be in range, because get and set throw otherwise; the two entries
         * simply trade places.
         */
        public void swapItems(int fromIndex, int toIndex) {
            LarAnime fromItem = items.get(fromIndex);
            items.set(fromIndex, items.get(toIndex));
            items.set(toIndex, fromItem);
        }

        @Override
        public AnimeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
            return new AnimeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AnimeViewHolder holder, int position) {
            LarAnime anime = items.get(position);
            // On a cache miss the recycled image is cleared and a load is requested; its result
            // comes back through onThumbnailLoaded, whose rebind then takes the cache path. Each
            // bind before the load returns asks again, and items without image data stay blank.
            if (thumbnailCache.get(anime.getId()) != null) {
                holder.animeImage.setImageBitmap(thumbnailCache.get(anime.getId()));
            } else {
                holder.animeImage.setImageBitmap(null);
                if (anime.getImage() != null) {
                    int itemId = anime.getId();
                    String imageUrl = anime.getImage().getMedium();
                    rankingManager.loadThumbnail(itemId, imageUrl);
                }
            }

            // The rank shown is position + 1 in the current list, so it follows drags and sorting
            // rather than the order of the fetch.
            holder.rankingNumberTextView.setText(String.valueOf(position + 1));
            // テキスト設定
            holder.textView.setText(anime.getTitle());

            // ユーザーのお気に入りIDリストからアイテムのお気に入り状態を確認
            // 表示アップデート
            updateFavoriteIcon(anime.getId(), holder.favoriteImageView);

            // ハート(お気に入り)　アイテムを押した際の処理
            holder.favoriteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String currentId = String.valueOf(anime.getId());

                    // お気に入り状態を切り替える
                    if (favoriteIds.contains(currentId)) {
                        favoriteIds.remove(currentId);
                    } else {
                        favoriteIds.add(currentId);
                    }
                    // お気に入りアイコンの表示を更新
                    updateFavoriteIcon(anime.getId(), v);
                }
            });
            holder.linearLayout.setId(holder.getAdapterPosition());
            // アイテム押下でアニメ詳細画面を開く
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The anime id travels as an int extra under "id", while this screen itself
                    // receives its own id as a String.
                    Intent intent = new Intent(RankingActivity.this, AnimeActivity.class);
                    intent.putExtra("id", anime.getId());
                    startActivity(intent);
                }
            });

            Boolean filterFlag = mFavoriteFilterCheckBox.isChecked();
            String currentId = String.valueOf(anime.getId());
            Boolean isFavorite = favoriteIds.contains(currentId);

            // Holders are recycled, so the else branch must set VISIBLE again after an earlier
            // bind hid the same holder.
            if (filterFlag && !isFavorite) {
                // お気に入りフラグがオンかつ格納済みでない場合は非表示
                holder.setContentVisibility(View.GONE);
            } else {
                holder.setContentVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * お気に入りアイコンの表示を更新する
     */
    private void updateFavoriteIcon(int itemId, View favoriteImageView) {
        // Converts the int id to the same string form used in favoriteIds so that the lookup
        // matches.
        String currentId = String.valueOf(itemId);
        Boolean isFavorite = favoriteIds.contains(currentId);
        // ハイライト判定
        if (isFavorite) {
            ((ImageView) favoriteImageView).setImageResource(R.drawable.favorite_on);
        } else {
            ((ImageView) favoriteImageView).setImageResource(R.drawable.favorite_off);
        }
    }

    /**
     * ListViewの各項目のレイアウト指定
     */
    class AnimeViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ranking_linear_layout) LinearLayout linearLayout;
        // ランキング順位表示
        @BindView(R.id.ranking_number_text) TextView rankingNumberTextView;
        // アニメタイトル表示部
        @BindView(R.id.title_text) TextView textView;
        // アニメお気に入り表示部
        @BindView(R.id.favorite_image) ImageView favoriteImageView;
        @BindView(R.id.anime_image) ImageView animeImage;
        View rootView;

        /**
         * ButterKnife.bind fills the annotated fields from the row view; rootView keeps the row
         * itself for setContentVisibility.
         */
        public AnimeViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            ButterKnife.bind(this, itemView);
        }

        /**
         * Sets the root and each bound child, so a recycled holder fully takes on the requested
         * state whichever way it was shown before.
         */
        public void setContentVisibility(int visibility) {
            rootView.setVisibility(visibility);
            rankingNumberTextView.setVisibility(visibility);
            textView.setVisibility(visibility);
            favoriteImageView.setVisibility(visibility);
            animeImage.setVisibility(visibility);
            linearLayout.setVisibility(visibility);
        }
    }

    /**
     * 確認ダイアログ表示
     */
    private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener listener) {
        // Cancel has no listener and only dismisses. title may be null, as openRankingWeb passes.
        AlertDialog.Builder builder = new AlertDialog.Builder(RankingActivity.this);
        builder.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * 選択ダイアログ表示
     */
    private void showChoiceDialog(String title, CharSequence[] items, DialogInterface.OnClickListener listener) {
        // Tapping an item calls listener with that item's index; cancel only dismisses.
        new AlertDialog.Builder(this).setTitle(title).setItems(items, listener).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * メッセージダイアログ表示
     */
    public void showDialog(String title, String message, DialogInterface.OnClickListener listener) {
        // listener may be null, as the error paths pass, in which case OK only closes the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, listener).create().show();
    }

    @Override
    public void requestPermission(String permission, int requestCode) {
        // The answer arrives in onRequestPermissionsResult under the same requestCode, which
        // selects the button flow that continues there.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }
}
