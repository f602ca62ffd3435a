/*
 * Loads the anime of a chosen cour for a list view, and passes image loading, label formatting,
 * schedule storage and favorite ids on to helpers built from the same context. loadCourAnimes
 * reads one Firebase node per cour whose keys name its anime, turns those keys into ids and hands
 * them to an OtherCourLoader. The loader reads the anime and their images from the local database
 * on a worker thread. It then posts the finished list to onAnimesLoaded on the main looper. No ids
 * are removed after loading.
 */
package app.anime2

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import app.anime.ControllerRegistry
import app.anime.FavoriteImageSaver
import app.anime.FavoritePrefs
import app.anime.FirebaseRefs
import app.anime.LarDbHelper
import app.anime.ScheduleFetcher
import app.anime.ScheduleStore
import app.image.ImageLoadContract
import util.AppLog
import app.schedule.AnimeListView2
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import jp.renronex.larappneo.data.AnimeSchedule
import jp.renronex.larappneo.data.LarAnime

/**
 * 指定クールのアニメ一覧表示処理を担うプレゼンタークラス。
 * アニメ一覧画面からのUI操作をファサードとして受付、各リポジトリやローダーへ処理を委譲する。
 *
 * @property mContext アプリケーションのコンテキスト。各リポジトリの初期化に使用する。
 * @property mAnimeListView アニメ一覧の描画を担うViewインターフェース。
 */
class OtherCourPresenter(
    private val mContext: Context,
    private val mAnimeListView: AnimeListView2
) : ImageLoadContract.BitmapListener {

    private val firebaseRef: FirebaseRefs = FirebaseRefs(mContext)
    private val animeRepository: LarDbHelper = LarDbHelper(mContext)
    private val favoriteRepository: FavoritePrefs = FavoritePrefs(mContext)
    private val imageRepository: FavoriteImageSaver = FavoriteImageSaver(mContext)
    /**
     * Given this presenter as its BitmapListener, so images requested through loadImage return
     * through onBitmapLoaded.
     */
    private val imageLoader: ControllerRegistry = ControllerRegistry(mContext, this)
    private val scheduleRepository: ScheduleStore = ScheduleStore(mContext)

    /**
     * 画像読込コントローラーからの非同期コールバック。
     * 読込完了したBitmapをアニメ一覧Viewへ渡す。
     *
     * @param id       画像の識別ID。
     * @param bitmap   読み込まれたBitmap。
     */
    override fun onBitmapLoaded(id: Int, bitmap: Bitmap) {
        mAnimeListView.onBitmapLoaded(id, bitmap)
    }

    /**
     * 画像キャッシュをすべてクリアする。
     */
    fun clearCache() {
        imageLoader.clearAll()
    }

    /**
     * 非同期画像読込を要求する。読込完了は [onBitmapLoaded] にて通知される。
     *
     * @param id       読み込み先のImageView等を識別するID。
     * @param imageUrl 読み込む画像のURL。
     */
    fun loadImage(id: Int, imageUrl: String?) {
        imageLoader.registerHelper(id, imageUrl)
    }

    /**
     * 放送スケジュールのラベルを生成して返す。
     *
     * @param schedule 放送スケジュール。
     * @param animeId アニメID。
     * @return ラベル文字列。
     */
    fun formatLabel(schedule: AnimeSchedule?, animeId: Int): String {
        // A null schedule throws NullPointerException at the !! before the store is called.
        return scheduleRepository.getDayLabel(schedule!!, animeId)
    }

    // --- ScheduleStore facade ---

    /**
     * 保存済み放送スケジュールを取得して返す。
     *
     * @return 放送スケジュール。
     */
    fun getCurrentSchedule(): AnimeSchedule = scheduleRepository.loadSchedule()

    // --- FavoritePrefs facade ---

    /**
     * 保存済みのお気に入りアニメIDセットを取得して返す。
     *
     * @return お気に入りアニメIDセット。
     */
    fun getFavoriteIds(): Set<String> = favoriteRepository.getFavoriteIds()

    /**
     * Firebaseから指定クールのアニメIDリストを取得し、
     * [OtherCourLoader] にてアニメ一覧をロードする。
     *
     * @param courId 対象クールのID。
     */
    fun loadCourAnimes(courId: String?) {
        firebaseRef
            .getMasterProRef()
            .child("otherThanNew")
            .child("cour_$courId")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    AppLog.error(ScheduleFetcher::class.simpleName, databaseError.message)
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing node yields null and ends with an empty list; no loader is
                    // started.
                    val animeInfoMap = dataSnapshot.value as HashMap<String, Any>? ?: run {
                        mAnimeListView.onAnimesLoaded(emptyList())
                        return
                    }
                    // キーの "anime_" 接頭辞を取り除いてアニメIDにする
                    val animeIds = animeInfoMap.keys.map { it.replace("anime_", "") }
                    // The ids come from HashMap keys, so their order is not the node's order;
                    // replace removes every "anime_" occurrence, so "anime_12" gives "12", and
                    // keys without it pass through unchanged.
                    OtherCourLoader(this@OtherCourPresenter).startLoad(animeIds)
                }
            })
    }

    // --- ScheduleStore facade ---

    /**
     * 放送スケジュールを保存する。
     *
     * @param schedule 保存する放送スケジュール。
     */
    fun saveSchedule(schedule: AnimeSchedule?) {
        // Same !! rule as formatLabel: a null schedule throws before anything is saved.
        scheduleRepository.saveSchedule(schedule!!)
    }

    // --- FavoritePrefs facade (write) ---

    /**
     * お気に入りアニメIDセットを保存する。
     *
     * @param favoriteIds 保存するアニメIDセット。
     */
    fun saveFavorites(favoriteIds: Set<String>?) {
        favoriteRepository.saveFavoriteIds(favoriteIds)
    }

    /**
     * Firebaseから取得したアニメID群をバックグラウンドでロードし、
     * 完了後にUIスレッドへ結果を転送するロジッククラス。
     *
     * @property presenterRef OtherCourPresenterの弱参照。
     */
    private class OtherCourLoader(presenter: OtherCourPresenter) {
        /**
         * Held weakly so the background load does not keep the presenter alive; each step reads
         * get() again and stops once it is null.
         */
        private val presenterRef: WeakReference<OtherCourPresenter> = WeakReference(presenter)
        /**
         * startLoad assigns this before submitting the task, which is its only reader.
         */
        private lateinit var animeIds: List<String>

        /**
         * アニメIDリストをもとにロードを開始する。
         *
         * @param animeIds ロード対象のアニメIDリスト。
         */
        fun startLoad(animeIds: List<String>) {
            this.animeIds = animeIds
            val executor = Executors.newSingleThreadExecutor()
            executor.submit(OtherLoadTask())
            // shutdown still runs the submitted task to completion and then lets the thread end;
            // each call makes its own executor.
            executor.shutdown()
        }

        private inner class OtherLoadTask : Runnable {
            private val mainHandler = Handler(Looper.getMainLooper())
            private lateinit var animeList: List<LarAnime>

            override fun run() {
                animeList = loadAnimes()
                // The list is built on the worker thread, and only onAnimesLoaded runs on the main
                // looper.
                mainHandler.post { deliverResult(animeList) }
            }

            private fun loadAnimes(): List<LarAnime> {
                // If the presenter is collected, an empty list is posted, and deliverResult then
                // delivers nothing because the reference stays cleared.
                val presenter = presenterRef.get() ?: return ArrayList()
                val animes = presenter.animeRepository.loadAnimesByIds(animeIds)
                val courImages = presenter.animeRepository.loadImagesByIds(animeIds)
                // Anime without an entry in the image map keep their current image; for ids 1 and
                // 2 with an image only for 2, only anime 2 is assigned one.
                for (anime in animes) {
                    if (courImages.containsKey(anime.id)) {
                        anime.image = courImages[anime.id]
                    }
                }
                return animes
            }

            private fun deliverResult(animeList: List<LarAnime>) {
                val presenter = presenterRef.get() ?: return
                presenter.mAnimeListView.onAnimesLoaded(animeList)
            }
        }
    }
}
