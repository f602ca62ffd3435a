/*
 * Backs the favorites screen by reading and writing favorite ids and a ranking list through
 * preference stores, sending image requests on, building a recommendation URL from shown anime,
 * and loading favorite anime off the main thread. FavoriteLoader turns the favorite id set into a
 * list on a new single-thread executor. It fetches the matching anime and their images from
 * LarDbHelper, attaches images by id, and posts the list to the main looper for view.showAnimes.
 * The presenter is held weakly, so if it has been collected the query returns an empty list and no
 * callback reaches the view.
 */
package app.anime2

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.anime.ControllerRegistry
import app.anime.FavoritePrefs
import app.anime.LarDbHelper
import app.anime.RankingPrefsStore
import app.image.ImageLoadContract
import jp.renronex.larappneo.data.LarAnime
import app.schedule.FavoriteView
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.concurrent.Executors

// お気に入り画面のPresenter
class FavoritePresenter(
    mContext: Context,
    mFavoriteView: FavoriteView
) : ImageLoadContract.BitmapListener {

    private val view: FavoriteView
    private val dbHelper: LarDbHelper
    private val favoriteModel: FavoritePrefs
    private val imageLoader: ControllerRegistry
    private val rankingModel: RankingPrefsStore

    init {
        view = mFavoriteView
        dbHelper = LarDbHelper(mContext)
        favoriteModel = FavoritePrefs(mContext)
        imageLoader = ControllerRegistry(mContext, this)
        rankingModel = RankingPrefsStore(mContext)
    }

    override fun onBitmapLoaded(id: Int, bitmap: Bitmap) {
        view.onBitmapLoaded(id, bitmap)
    }

    fun clearImageCache() {
        imageLoader.clearAll()
    }

    /**
     * The ids come from the anime passed in, not from the stored favorites. With none, the view
     * gets a null URL and a message asking the user to set favorites. Otherwise the path is the
     * URL-encoded user id followed by the ids joined with commas, so anime 12 and 34 end in
     * /12,34. If encoding throws, url stays null and openUrl gets two nulls.
     */
    fun loadRecommendations(userId: String?, animes: List<LarAnime>) {
        val ids = ArrayList<String?>(animes.size)
        for (anime in animes) {
            ids.add(Integer.toString(anime.id))
        }
        var url: String? = null
        if (ids.size == 0) {
            view.openUrl(
                null,
                "お気に入りが0件のためおすすめアニメメーカーで表示ができません。お気に入りを設定してください。"
            )
            return
        }
        try {
            url =
                "https://recommender.example/recommend/" + URLEncoder.encode(userId, "utf-8") + "/" + TextUtils.join(
                    ",",
                    ids.toTypedArray()
                )
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        view.openUrl(url, null)
    }

    fun loadImage(id: Int, url: String) {
        imageLoader.registerHelper(id, url)
    }

    /**
     * This is read on each access, so the order returned is whatever the ranking store holds at
     * that moment.
     */
    val ranking: List<String>
        get() = rankingModel.loadAllRanking()
    val favorites: Set<String>
        get() = favoriteModel.getFavoriteIds()

    /**
     * Each call starts its own thread. The set is turned into a list only when the query runs, so
     * changing a mutable set passed here before then changes what is queried.
     */
    fun loadFavoriteAnimes(favoriteSet: Set<String>) {
        FavoriteLoader(this).load(favoriteSet)
    }

    fun saveRanking(ranking: List<String>) {
        rankingModel.saveAllRanking(ranking)
    }

    fun saveFavorites(favoriteSet: Set<String>) {
        favoriteModel.saveFavoriteIds(favoriteSet)
    }

    // お気に入りのアニメを別スレッドで読み込み、メインスレッドでViewに渡す
    private class FavoriteLoader(presenter: FavoritePresenter) {
        private val presenterRef = WeakReference(presenter)
        private lateinit var favorites: Set<String>

        fun load(favoriteSet: Set<String>) {
            this.favorites = favoriteSet
            val executor = Executors.newSingleThreadExecutor()
            executor.submit(FavoriteLoadTask())
            executor.shutdown()
        }

        inner class FavoriteLoadTask : Runnable {
            private lateinit var animes: List<LarAnime>
            private val handler: Handler

            init {
                handler = Handler(Looper.getMainLooper())
            }

            fun queryAnimes(): List<LarAnime> {
                val presenter = presenterRef.get() ?: return ArrayList()
                // The same list feeds both queries, so anime and images are looked up by the same
                // ids. Anime with no entry in imageMap keep their current image.
                val favoriteList = favorites.toList()
                val animeList = presenter.dbHelper.loadAnimesByIds(favoriteList)
                val imageMap = presenter.dbHelper.loadImagesByIds(favoriteList)
                for (anime in animeList) {
                    val id = anime.id
                    if (imageMap.containsKey(id)) {
                        anime.image = imageMap[id]
                    }
                }
                return animeList
            }

            /**
             * Runs on the main thread through the handler. If the presenter has been collected by
             * then, the list is dropped.
             */
            fun deliverResult(larAnimeList: List<LarAnime>) {
                val presenter = presenterRef.get()
                presenter?.view?.showAnimes(larAnimeList)
            }

            private fun postResult(task: FavoriteLoadTask) {
                deliverResult(task.animes)
            }

            override fun run() {
                animes = queryAnimes()
                handler.post { postResult(this@FavoriteLoadTask) }
            }
        }
    }
}
