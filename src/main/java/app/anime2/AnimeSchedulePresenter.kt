/*
 * Backs the anime schedule screen by passing saved schedule, time and favorite values to and from
 * their stores, sending image requests to a ControllerRegistry, and loading the anime list for a
 * schedule off the main thread. A load runs ScheduleLoader on a new single-thread executor. It
 * queries LarDbHelper for anime grouped by string key, attaches stored images by anime id, and
 * then posts the map to the main looper for view.onAnimeListLoaded. The loader holds the presenter
 * weakly, so if the presenter is collected mid-load the query comes back empty or the result is
 * dropped.
 */
package app.anime2

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import app.anime.ControllerRegistry
import app.anime.FavoriteImageSaver
import app.anime.FavoritePrefs
import app.anime.LarDbHelper
import app.anime.ScheduleStore
import app.anime.TimeStore
import app.image.ImageLoadContract
import jp.renronex.larappneo.data.AnimeSchedule
import jp.renronex.larappneo.data.AnimeTime
import jp.renronex.larappneo.data.LarAnime
import app.schedule.AnimeScheduleView
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

// アニメスケジュール画面のPresenter
class AnimeSchedulePresenter constructor(
    mContext: Context,
    mAnimeScheduleView: AnimeScheduleView
) :
    ImageLoadContract.BitmapListener {

    private val context: Context = mContext
    private val view: AnimeScheduleView = mAnimeScheduleView
    private val dbHelper: LarDbHelper = LarDbHelper(mContext)
    private val favoriteModel: FavoritePrefs = FavoritePrefs(mContext)
    private val dataModel: FavoriteImageSaver = FavoriteImageSaver(mContext)
    /**
     * Passing this makes the presenter the BitmapListener, and onBitmapLoaded forwards each id and
     * bitmap to the view unchanged.
     */
    private val imageLoader: ControllerRegistry = ControllerRegistry(mContext, this)
    private val scheduleModel: ScheduleStore
    private val timeModel: TimeStore

    init {
        scheduleModel = ScheduleStore(mContext)
        timeModel = TimeStore(mContext)
    }

    override fun onBitmapLoaded(id: Int, bitmap: Bitmap) {
        view.onBitmapLoaded(id, bitmap)
    }

    fun clearImageCache() {
        imageLoader.clearAll()
    }

    fun removeStaleTimes(animeTime: AnimeTime, animeSchedule: AnimeSchedule) {
        timeModel.removeStaleTimes(animeTime, animeSchedule)
    }

    fun loadImage(id: Int, url: String) {
        imageLoader.registerHelper(id, url)
    }

    fun getDayLabel(animeSchedule: AnimeSchedule, animeId: Int): String {
        return scheduleModel.getDayLabel(animeSchedule, animeId)
    }

    /**
     * Each call builds a new loader and thread, so overlapping calls run in parallel and their
     * results can reach the view in either order.
     */
    fun loadAnimeList(schedule: AnimeSchedule) {
        ScheduleLoader(this).load(schedule)
    }

    /**
     * These are getters, not cached fields, so every read calls the store again.
     */
    val schedule: AnimeSchedule
        get() = scheduleModel.loadSchedule()
    val time: AnimeTime
        get() = timeModel.loadTime()

    fun saveTime(animeTime: AnimeTime) {
        timeModel.saveTime(animeTime)
    }

    val favorites: Set<String>
        get() = favoriteModel.getFavoriteIds()

    fun saveFavorites(favoriteSet: Set<String>) {
        favoriteModel.saveFavoriteIds(favoriteSet)
    }

    fun saveSchedule(schedule: AnimeSchedule) {
        scheduleModel.saveSchedule(schedule)
    }

    // DBからアニメ一覧を別スレッドで読み込み、メインスレッドでViewに渡す
    private class ScheduleLoader(presenter: AnimeSchedulePresenter) {
        /**
         * Held weakly so that a queued or running query does not keep the presenter, and through
         * it the view and context, reachable.
         */
        val presenterRef = WeakReference(presenter)
        private lateinit var schedule: AnimeSchedule

        /**
         * The schedule is stored before submit, and submit orders that write before the worker
         * thread reads it. shutdown lets the one submitted task finish and then ends the thread.
         */
        fun load(schedule: AnimeSchedule) {
            this.schedule = schedule
            val executor = Executors.newSingleThreadExecutor()
            executor.submit(ScheduleLoadTask())
            executor.shutdown()
        }

        inner class ScheduleLoadTask : Runnable {
            private lateinit var animeMap: HashMap<String, List<LarAnime>>
            private val handler: Handler

            init {
                // The main looper is used, so onAnimeListLoaded always runs on the UI thread even though
                // the query runs on the executor thread.
                handler = Handler(Looper.getMainLooper())
            }

            /**
             * Returns an empty map if the presenter is gone. Otherwise each anime whose id is a
             * key in imageMap gets that image, and the rest keep their current one: for anime 5
             * and 7 with an image only for 5, anime 7 is left as it was.
             */
            fun queryAnimes(): HashMap<String, List<LarAnime>> {
                val presenter = presenterRef.get() ?: return HashMap<String, List<LarAnime>>()
                val dbHelper: LarDbHelper = presenter.dbHelper
                val animeMap: HashMap<String, List<LarAnime>> =
                    dbHelper.getAnimesBySchedule(schedule)
                val imageMap =
                    dbHelper.loadImagesBySchedule(schedule)
                for (animeList in animeMap.values) {
                    for (anime in animeList) {
                        val id = anime.id
                        if (imageMap.containsKey(id)) {
                            anime.image = imageMap[id]
                        }
                    }
                }
                return animeMap
            }

            fun deliverResult(larAnimeMap: HashMap<String, List<LarAnime>>) {
                val presenter = presenterRef.get()
                presenter?.view?.onAnimeListLoaded(larAnimeMap)
            }

            /**
             * run assigns animeMap before posting, so this read on the main thread sees the
             * finished map.
             */
            private fun postResult(task: ScheduleLoadTask) {
                deliverResult(task.animeMap)
            }

            override fun run() {
                animeMap = queryAnimes()
                handler.post { postResult(this@ScheduleLoadTask) }
            }
        }
    }
}
