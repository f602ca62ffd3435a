/*
 * Loads the current cour's anime list for a list view, and passes image loading, label formatting,
 * schedule storage and favorite ids on to helpers built from the same context. loadNowCour reads
 * the current cour id once from Firebase. A CurrentCourLoader then reads that cour's anime and
 * images from the local database on a worker thread. It asks ScheduleFetcher for scheduled ids,
 * and on the main looper drops the anime whose ids appear there before the list reaches
 * onAnimeListLoaded. Loaded bitmaps come back through onBitmapLoaded and go to the same view.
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
import app.schedule.AnimeListCallback
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import jp.renronex.larappneo.data.AnimeSchedule
import jp.renronex.larappneo.data.LarAnime

/**
 * 現在クールのアニメ一覧表示処理を担うプレゼンタークラス。
 * アニメ一覧画面からのUI操作をファサードとして受付、各リポジトリやローダーへ処理を委譲する。
 *
 * @property mContext アプリケーションのコンテキスト。各リポジトリの初期化に使用する。
 * @property mAnimeListView アニメ一覧の描画を担うViewインターフェース。
 */
class CurrentCourPresenter(
    private val mContext: Context,
    private val mAnimeListView: AnimeListCallback
) : ImageLoadContract.BitmapListener {

    private val firebaseRef: FirebaseRefs = FirebaseRefs(mContext)
    private val scheduleFetcher: ScheduleFetcher = ScheduleFetcher(mContext)
    private val animeRepository: LarDbHelper = LarDbHelper(mContext)
    private val favoriteRepository: FavoritePrefs = FavoritePrefs(mContext)
    private val imageRepository: FavoriteImageSaver = FavoriteImageSaver(mContext)
    /**
     * The loader is given this presenter as its BitmapListener, so requests made through loadImage
     * come back through onBitmapLoaded.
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
        mAnimeListView.onImageLoaded(id, bitmap)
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
        // The !! makes a null schedule throw NullPointerException here, before the store is
        // reached.
        return scheduleRepository.getDayLabel(schedule!!, animeId)
    }

    /**
     * 現在クールのアニメ一覧を非同期でロードする。
     * Firebaseから現在クールIDを読み取り後、CurrentCourLoaderへ処理を委譲する。
     * 種別が"TV"かどうかで取得元を切り替えた番組表にあるIDを除外してから [AnimeListCallback.onAnimeListLoaded] へ転送する。
     *
     * @param animeType アニメ種別。
     */
    fun loadNowCour(animeType: String?) {
        // The listener fires once and is not kept, so a later change of the cour id needs another
        // call.
        firebaseRef
            .getMasterProRef()
            .child("dataInfo")
            .child("scheduleNowCourId")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                // A cancelled read is only logged, so the view gets no onAnimeListLoaded call in
                // that case.
                override fun onCancelled(databaseError: DatabaseError) {
                    AppLog.error(CurrentCourPresenter::class.simpleName, databaseError.message)
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing node gives a null value, which ends the load with an empty list
                    // and starts no loader.
                    val courId = dataSnapshot.value as String? ?: run {
                        mAnimeListView.onAnimeListLoaded(emptyList())
                        return
                    }
                    // A new loader is built for each load, so two overlapping calls run
                    // independently and can each deliver a list.
                    CurrentCourLoader(this@CurrentCourPresenter)
                        .startLoad(animeType, courId)
                }
            })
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

    // --- ScheduleStore facade ---

    /**
     * 放送スケジュールを保存する。
     *
     * @param schedule 保存する放送スケジュール。
     */
    fun saveSchedule(schedule: AnimeSchedule?) = scheduleRepository.saveSchedule(schedule!!)

    // --- FavoritePrefs facade (write) ---

    /**
     * お気に入りアニメIDセットを保存する。
     *
     * @param favoriteIds 保存するアニメIDセット。
     */
    fun saveFavorites(favoriteIds: Set<String>?) = favoriteRepository.saveFavoriteIds(favoriteIds)

    /**
     * 現在クールのアニメ一覧をバックグラウンドでロードし、
     * 番組表にあるIDを除いた一覧をUIスレッドへ転送するロジッククラス。
     *
     * @property presenterRef CurrentCourPresenterの弱参照。
     */
    private class CurrentCourLoader(presenter: CurrentCourPresenter) {
        // Only a weak reference is held, so a presenter that nothing else keeps can be collected
        // mid-load; every later step reads get() again and yields nothing once it is null.
        private val presenterRef: WeakReference<CurrentCourPresenter> = WeakReference(presenter)
        private var animeType: String? = null
        private var courId: String? = null

        /**
         * 指定アニメ種別・クールIDのアニメ一覧ロードを開始する。
         *
         * @param animeType アニメ種別。
         * @param courId    対象クールのID。
         */
        fun startLoad(animeType: String?, courId: String) {
            // Both fields are written before the task is submitted, so the worker thread sees
            // these values.
            this.animeType = animeType
            this.courId = courId
            val executor = Executors.newSingleThreadExecutor()
            executor.submit(CurrentLoadTask())
            // shutdown lets the one submitted task finish and then lets the executor's thread end;
            // a fresh executor is made on every call.
            executor.shutdown()
        }

        private inner class CurrentLoadTask : Runnable {
            /**
             * Bound to the main looper whichever thread creates the task, so posted blocks run on
             * the UI thread.
             */
            private val mainHandler = Handler(Looper.getMainLooper())

            fun getHandler(): Handler = mainHandler

            override fun run() {
                val animes = loadAnimes()
                val presenter = presenterRef.get() ?: run {
                    // deliverResult reads the reference again, so while the presenter stays
                    // collected this post reaches no view.
                    mainHandler.post { deliverResult(ArrayList()) }
                    return
                }
                val callback = object : ScheduleFetcher.IdListCallback {
                    override fun onIdsLoaded(scheduledIds: List<String>) {
                        // Whatever thread onIdsLoaded is called on, the filtering and
                        // onAnimeListLoaded run on the main looper.
                        getHandler().post {
                            // Anime ids are compared as strings, so id 42 matches "42". scheduledIds
                            // is a List, so each check scans it.
                            val unscheduled = animes.filter { it.id.toString() !in scheduledIds }
                            deliverResult(unscheduled)
                        }
                    }
                }
                // Any type other than exactly "TV", including null, takes the schedule id source.
                if (animeType == "TV") {
                    presenter.scheduleFetcher.fetchTvIds(callback)
                } else {
                    presenter.scheduleFetcher.fetchScheduleIds(callback)
                }
            }

            private fun loadAnimes(): List<LarAnime> {
                val presenter = presenterRef.get() ?: return ArrayList()
                val animes = presenter.animeRepository.loadAnimesByCoursId(courId)
                val courImages = presenter.animeRepository.loadImagesByCoursId(courId)
                // Only anime whose id is a key in the image map get an image; with images for ids
                // 3 and 5 and anime 3, 4 and 5, anime 4 keeps whatever image it already had.
                for (anime in animes) {
                    if (courImages.containsKey(anime.id)) {
                        anime.image = courImages[anime.id]
                    }
                }
                return animes
            }

            private fun deliverResult(animeList: List<LarAnime>) {
                // Checked on the main looper at delivery time, since the presenter may have been
                // collected after the fetch started.
                val presenter = presenterRef.get() ?: return
                presenter.mAnimeListView.onAnimeListLoaded(animeList)
            }
        }
    }
}
