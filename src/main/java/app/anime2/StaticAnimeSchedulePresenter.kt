/*
 * Backs the static anime schedule screen. Besides the stored schedule, time and favorites, it can
 * fetch schedule data through a ScheduleFetcher and hand each result to view.onScheduleLoaded.
 * Anime lists for a schedule load through a ScheduleLoader, which queries LarDbHelper on a new
 * single-thread executor, attaches images by anime id, and posts the grouped map to the main
 * looper for view.onScheduleListLoaded. The loader holds the presenter weakly, so a collected
 * presenter yields an empty query and no callback. Stored values are read through getters that
 * call their stores on every access.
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
import app.anime.ScheduleFetcher
import app.anime.ScheduleStore
import app.anime.TimeStore
import app.image.ImageLoadContract
import jp.renronex.larappneo.data.AnimeDay
import jp.renronex.larappneo.data.AnimeSchedule
import jp.renronex.larappneo.data.AnimeTime
import jp.renronex.larappneo.data.LarAnime
import app.schedule.StaticAnimeScheduleView
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

// 静的なアニメスケジュール画面のPresenter
class StaticAnimeSchedulePresenter(
    mContext: Context,
    mStaticAnimeScheduleView: StaticAnimeScheduleView
) :
    ImageLoadContract.BitmapListener {

    private val view: StaticAnimeScheduleView = mStaticAnimeScheduleView
    private val dbHelper: LarDbHelper = LarDbHelper(mContext)
    private val favoriteModel: FavoritePrefs = FavoritePrefs(mContext)
    private val dataModel: FavoriteImageSaver = FavoriteImageSaver(mContext)
    /**
     * Passing this makes the presenter the BitmapListener, and onBitmapLoaded forwards each id and
     * bitmap to the view unchanged.
     */
    private val imageLoader: ControllerRegistry = ControllerRegistry(mContext, this)

    private val scheduleFetcher: ScheduleFetcher
    private val scheduleModel: ScheduleStore
    private val timeModel: TimeStore

    init {
        scheduleFetcher = ScheduleFetcher(mContext)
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

    fun loadSchedules() {
        // Both feeds end in view.onScheduleLoaded; only the fetcher method that supplies the data
        // differs.
        scheduleFetcher.fetchSchedules(object : ScheduleFetcher.ScheduleDataCallback {
            // Schedule, time and day arrive together and go to the view in one call, so the view
            // never gets values from two different fetches mixed.
            override fun onScheduleLoaded(
                animeSchedule: AnimeSchedule,
                animeTime: AnimeTime,
                animeDay: AnimeDay
            ) {
                view.onScheduleLoaded(animeSchedule, animeTime, animeDay)
            }
        })
    }

    /**
     * The label comes from ScheduleFetcher.dayLabel rather than from ScheduleStore, for the given
     * schedule and anime id.
     */
    fun formatDay(animeSchedule: AnimeSchedule, animeId: Int): String {
        return scheduleFetcher.dayLabel(animeSchedule, animeId)
    }

    fun loadTvSchedules() {
        scheduleFetcher.fetchTvSchedules(object : ScheduleFetcher.ScheduleDataCallback {
            override fun onScheduleLoaded(
                animeSchedule: AnimeSchedule,
                animeTime: AnimeTime,
                animeDay: AnimeDay
            ) {
                view.onScheduleLoaded(animeSchedule, animeTime, animeDay)
            }
        })
    }

    /**
     * Each call starts a new worker thread, so results of overlapping calls may reach
     * onScheduleListLoaded in either order.
     */
    fun loadAnimeList(schedule: AnimeSchedule) {
        ScheduleLoader(this).load(schedule)
    }

    val schedule: AnimeSchedule
        get() = scheduleModel.loadSchedule()
    val time: AnimeTime
        get() = timeModel.loadTime()
    val favorites: Set<String>
        get() = favoriteModel.getFavoriteIds()

    fun saveSchedule(schedule: AnimeSchedule) {
        scheduleModel.saveSchedule(schedule)
    }

    fun saveTime(animeTime: AnimeTime) {
        timeModel.saveTime(animeTime)
    }

    fun saveFavorites(favoriteSet: Set<String>) {
        favoriteModel.saveFavoriteIds(favoriteSet)
    }

    // DBからアニメ一覧を別スレッドで読み込み、メインスレッドでViewに渡す
    private class ScheduleLoader(presenter: StaticAnimeSchedulePresenter) {
        /**
         * Held weakly so that a running query does not keep the presenter, and through it the
         * view, reachable after the screen is gone.
         */
        private val presenterRef = WeakReference(presenter)
        private lateinit var schedule: AnimeSchedule

        /**
         * The schedule is stored before submit, and submit orders that write before the worker
         * thread reads it. shutdown lets the one submitted task finish and then ends the thread,
         * so no executor is left open.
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
                handler = Handler(Looper.getMainLooper())
            }

            /**
             * Returns an empty map if the presenter is gone. Otherwise each anime whose id is a
             * key in imageMap gets that image and the rest are left alone: for anime 3 and 8 with
             * an image stored only for 8, only anime 8 changes.
             */
            fun queryAnimes(): HashMap<String, List<LarAnime>> {
                val presenter = presenterRef.get() ?: return HashMap<String, List<LarAnime>>()
                val dbHelper: LarDbHelper = presenter.dbHelper
                val animeMap: HashMap<String, List<LarAnime>> = dbHelper.getAnimesBySchedule(schedule)
                val imageMap = dbHelper.loadImagesBySchedule(schedule)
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

            /**
             * Runs on the main thread. A collected presenter means the map is dropped without
             * calling the view.
             */
            fun deliverResult(larAnimeMap: HashMap<String, List<LarAnime>>) {
                val presenter = presenterRef.get()
                presenter?.view?.onScheduleListLoaded(larAnimeMap)
            }

            private fun postResult(task: ScheduleLoadTask) {
                deliverResult(task.animeMap)
            }

            /**
             * animeMap is assigned before post, so postResult on the main thread reads the
             * finished map. The handler was bound to the main looper when the task was built.
             */
            override fun run() {
                animeMap = queryAnimes()
                handler.post { postResult(this@ScheduleLoadTask) }
            }
        }
    }
}
