/*
 * Shows the user's favorite anime in a RecyclerView, where each row can toggle favorite and
 * ranking membership, and lets the user re-sort the list or open a recommendation page. On resume
 * it takes the favorite and ranking id collections from the presenter and asks the presenter to
 * load the favorite anime. The presenter answers through showAnimes, which sorts the list,
 * installs a new adapter and restores the saved scroll position. Row images come from imageCache,
 * and missing ones are requested from the presenter. onBitmapLoaded stores each arriving image and
 * posts a full refresh. On pause both id collections are written back and the scroll position is
 * saved, so row edits persist only through that step.
 */
package jp.renronex.larappneo.view

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.AdLoader
import app.anime2.FavoritePresenter
import app.schedule.FavoriteView
import com.google.android.gms.ads.AdView
import java.util.Comparator
import java.util.LinkedList
import jp.renronex.larappneo.R
import jp.renronex.larappneo.data.LarAnime
import databinding.ActivityFavoriteBinding

class FavoriteActivity : AppCompatActivity(), FavoriteView {

    /**
     * Saved by saveScrollPosition and reapplied whenever a new adapter is installed, so rebuilding
     * the list after a resume or a sort keeps the same visible rows.
     */
    private var firstVisiblePosition = 0
    private var scrollOffset = 0

    private lateinit var binding: ActivityFavoriteBinding
    private lateinit var presenter: FavoritePresenter
    private lateinit var handler: Handler
    private lateinit var recyclerView: RecyclerView

    private val title = "お気に入りリスト"
    /**
     * Holds LarAnime ids as strings. onResume replaces it with the presenter's set, row clicks
     * change it in memory, and onPause hands it back to the presenter.
     */
    private var favoriteIds: MutableSet<String> = HashSet()
    private var rankingIds: MutableList<String> = ArrayList()
    private var animes: List<LarAnime> = LinkedList()
    /**
     * Keyed by anime id and filled only by onBitmapLoaded. The clearImageCache calls go to the
     * presenter and do not touch this map.
     */
    private val imageCache = HashMap<Int, Bitmap>()
    private var sortOrder = SortOrder.TITLE_ASC

    /**
     * A new instance is built each time the list content or its order changes, and it binds from
     * the list it was given.
     */
    inner class AnimeAdapter(
        private val layoutId: Int,
        private val larAnimes: List<LarAnime>
    ) : RecyclerView.Adapter<AnimeViewHolder>() {

        override fun getItemCount(): Int = larAnimes.size
        override fun onBindViewHolder(holder: AnimeViewHolder, position: Int) {
            val anime = larAnimes[position]

            val cached = imageCache[anime.id]
            if (cached != null) {
                holder.animeImage.setImageBitmap(cached)
            } else {
                holder.animeImage.setImageBitmap(null)
                anime.image?.let { img ->
                    presenter.loadImage(anime.id, img.medium)
                }
            }

            holder.titleText.text = anime.title
            setFavoriteIcon(anime.id, holder.favoriteImage)

            // Only the in-memory set and the icon change here. The row's visibility is recomputed
            // only on the next bind, so an unfavorited row stays visible until then.
            holder.favoriteImage.setOnClickListener { view ->
                val id = anime.id.toString()
                if (favoriteIds.contains(id)) {
                    favoriteIds.remove(id)
                } else {
                    favoriteIds.add(id)
                }
                setFavoriteIcon(anime.id, view)
            }

            holder.cardView.id = holder.adapterPosition
            holder.cardView.setOnClickListener {
                val intent = Intent(this@FavoriteActivity, AnimeActivity::class.java)
                intent.putExtra("id", anime.id)
                startActivity(intent)
            }

            val animeId = anime.id.toString()
            holder.updateRankingButton(animeId)
            // Toggles membership in rankingIds and then re-reads it to update the button's label
            // and background.
            holder.rankingButton.setOnClickListener {
                if (rankingIds.contains(animeId)) {
                    rankingIds.remove(animeId)
                } else {
                    rankingIds.add(animeId)
                }
                holder.updateRankingButton(animeId)
            }

            /* ここからお気に入り無いものを消す処理 */
            val visibility = if (favoriteIds.contains(anime.id.toString())) View.VISIBLE else View.GONE
            // Rows whose id is no longer in favoriteIds are hidden, and GONE on itemView collapses
            // the space they took.
            holder.setAllVisibility(visibility)
            /* ここまで */
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnimeViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false)
            return AnimeViewHolder(view)
        }
    }

    inner class AnimeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes the holder fail at creation if the item layout lacks any of these ids.
         */
        val titleText = itemView.findViewById<TextView>(R.id.title_text)!!
        val favoriteImage = itemView.findViewById<ImageView>(R.id.favorite_image)!!
        val animeImage = itemView.findViewById<ImageView>(R.id.anime_image)!!
        val cardView = itemView.findViewById<CardView>(R.id.anime_card_view)!!
        val rankingButton = itemView.findViewById<Button>(R.id.addAllRanking)!!

        fun setAllVisibility(visibility: Int){
            itemView.visibility = visibility
            titleText.visibility = visibility
            favoriteImage.visibility = visibility
            animeImage.visibility = visibility
            cardView.visibility = visibility
            rankingButton.visibility = visibility
        }

        /**
         * Red "delete" styling when the id is already ranked, otherwise the normal "add" styling.
         */
        fun updateRankingButton(animeId: String) {
            if (rankingIds.contains(animeId)) {
                rankingButton.setText(R.string.delete_ranking_button)
                rankingButton.background = resources.getDrawable(R.drawable.curve_red_button_background)
            } else {
                rankingButton.setText(R.string.add_ranking_button)
                rankingButton.background = resources.getDrawable(R.drawable.curve_button_background)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFavoriteBinding.inflate(layoutInflater)
        setContentView(binding.root)
        recyclerView = binding.animes
        // Bound to the looper of the thread that runs onCreate, so work posted from onBitmapLoaded
        // runs there.
        handler = Handler(Looper.myLooper()!!)
        binding.toolbar.title = title
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        // The activity passes itself as the FavoriteView, so the presenter calls back into
        // showAnimes, onBitmapLoaded and openUrl.
        presenter = FavoritePresenter(applicationContext, this)

        val layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        AdLoader.loadAd(this, findViewById<AdView>(R.id.adView))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.favorite_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clearImageCache()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every branch falls through to the super call for the return value.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.search -> {
                startActivity(Intent(this, SearchActivity::class.java))
            }
            R.id.sort -> {
                showSortDialog()
            }
            R.id.open_recommend_web -> {
                // Asks for confirmation before the current list is sent to the presenter to build
                // the recommendation page.
                showConfirmDialog(null, "おすすめアニメメーカーのページでお気に入りアニメを表示しますか？") { _, _ ->
                    openFavoriteList()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Persists the row edits before the view goes away. The position is saved last, so it can
        // be restored when the list is rebuilt on resume.
        presenter.saveFavorites(favoriteIds)
        presenter.saveRanking(rankingIds)
        presenter.clearImageCache()
        saveScrollPosition()
    }

    override fun onResume() {
        super.onResume()
        // The presenter is read again on every resume, so changes made in other screens show up
        // here.
        favoriteIds = presenter.favorites as MutableSet<String>
        rankingIds = presenter.ranking as MutableList<String>
        presenter.loadFavoriteAnimes(favoriteIds)
    }

    override fun showAnimes(larAnimes: List<LarAnime>) {
        // With 3 anime the toolbar reads "お気に入りリスト(3件)".
        binding.toolbar.title = String.format("%s(%d件)", title, larAnimes.size)
        presenter.clearImageCache()
        // The current sortOrder is applied, so a sort chosen earlier survives reloads.
        animes = sortAnimes(sortOrder, larAnimes)
        val adapter = AnimeAdapter(R.layout.search_anime_list_item_layout, animes)
        recyclerView.adapter = adapter
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(firstVisiblePosition, scrollOffset)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBitmapLoaded(id: Int, bitmap: Bitmap) {
        imageCache[id] = bitmap
        // Posting defers notifyDataSetChanged to the handler's looper. It rebinds every row, and
        // the row for this id now hits the cache.
        handler.post { refreshAdapter() }
    }

    override fun openUrl(url: String?, message: String?) {
        if (url == null) {
            // A null url means the presenter could not produce one, and its message is shown
            // instead.
            showAlertDialog("エラー", message, null)
            return
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * 主にポジションを保持するために利用
     */
    private fun saveScrollPosition() {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val firstView = recyclerView.getChildAt(0)
        // This is the pixel offset of the first child from the list's top padding. For example, a
        // child top of 20 with padding 8 gives 12, and an empty list gives 0.
        scrollOffset = firstView?.top?.minus(recyclerView.paddingTop) ?: 0
    }

    fun showAlertDialog(title: String?, message: String?, listener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
        val dialog = builder.create()
        dialog.show()
    }

    private fun showConfirmDialog(title: String?, message: String?, listener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    fun showSortDialog() {
        // Marks the current order. For example, with TITLE_ASC active the first entry reads "●
        // タイトル名順昇順".
        val sortOptions = SortOrder.values().map {order ->
            if (order.label == sortOrder.label) "● ${order.label}" else order.label
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("ソート条件を選んでください")
            .setItems(sortOptions) { _, which ->
                onSortSelected(sortOptions, which)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    private fun onSortSelected(sortOptions: Array<String>, which: Int) {
        // Captured before the adapter is swapped so that the re-sorted list opens at the same
        // position.
        saveScrollPosition()
        // The current option is shown with a "● " mark in front of its label
        sortOrder = SortOrder.fromLabel(sortOptions[which].removePrefix("● "))
        // Re-sorts the list already on screen without asking the presenter to reload.
        animes = sortAnimes(sortOrder, animes)
        val adapter = AnimeAdapter(R.layout.search_anime_list_item_layout, animes)
        recyclerView.adapter = adapter
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(firstVisiblePosition, scrollOffset)
    }

    private fun openFavoriteList() {
        presenter.loadRecommendations("お気に入り", animes)
    }

    private fun setFavoriteIcon(id: Int, iv: View) {
        val isFavorite = favoriteIds.contains(id.toString())
        val resource = if (isFavorite) R.drawable.favorite_on else R.drawable.favorite_off
        (iv as ImageView).setImageResource(resource)
    }

    private fun sortAnimes(order: SortOrder, larAnimes: List<LarAnime>): List<LarAnime> {
        return when (order) {
            // Title order uses String.compareTo, which compares UTF-16 code units
            // lexicographically rather than by locale.
            SortOrder.TITLE_ASC -> larAnimes.sortedWith { a, b -> compareByTitleAsc(a, b) }
            SortOrder.TITLE_DESC -> larAnimes.sortedWith { a, b -> compareByTitleDesc(a, b) }
            SortOrder.DATE_ASC -> larAnimes.sortedWith(DateAscComparator<LarAnime> { a, b -> compareByDateAsc(a, b) })
            SortOrder.DATE_DESC -> larAnimes.sortedWith(DateDescComparator<LarAnime> { a, b -> compareByDateDesc(a, b) })
        }
    }

    private fun compareByTitleAsc(anime: LarAnime, other: LarAnime): Int {
        return anime.title.compareTo(other.title)
    }

    private fun compareByTitleDesc(anime: LarAnime, other: LarAnime): Int {
        return anime.title.compareTo(other.title) * -1
    }

    private fun compareByDateAsc(anime: LarAnime, other: LarAnime): Int {
        // Ordering follows whatever compareTo televisionTime's type defines.
        return anime.televisionTime.compareTo(other.televisionTime)
    }

    private fun compareByDateDesc(anime: LarAnime, other: LarAnime): Int {
        return anime.televisionTime.compareTo(other.televisionTime) * -1
    }

    private fun refreshAdapter() {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Wraps the date comparator and breaks ties by ascending title. The casts tie it to LarAnime
     * whatever T is.
     */
    private class DateAscComparator<T>(private val comparator: Comparator<T>): Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            var result = comparator.compare(o1, o2)
            if (result == 0) {
                val anime = o1 as LarAnime
                val other = o2 as LarAnime
                result = anime.title.compareTo(other.title)
            }
            return result
        }
    }

    /**
     * Ties are broken by ascending title even here. Two anime with equal dates titled "B" and "A"
     * come out as "A", "B" in both date orders.
     */
    private class DateDescComparator<T>(private val comparator: Comparator<T>): Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            var result = comparator.compare(o1, o2)
            if (result == 0) {
                val anime = o1 as LarAnime
                val other = o2 as LarAnime
                result = anime.title.compareTo(other.title)
            }
            return result
        }
    }

    enum class SortOrder(val label: String) {
        TITLE_ASC("タイトル名順昇順"),
        TITLE_DESC("タイトル名順降順"),
        DATE_ASC("放送時期古い順"),
        DATE_DESC("放送時期新しい順");

        companion object SortOrderParser {
            /**
             * Maps a dialog label back to its order, and any label that matches none of them falls
             * back to TITLE_ASC.
             */
            fun fromLabel(optionName: String): SortOrder {
                return when (optionName) {
                    TITLE_ASC.label -> TITLE_ASC
                    TITLE_DESC.label -> TITLE_DESC
                    DATE_ASC.label -> DATE_ASC
                    DATE_DESC.label -> DATE_DESC
                    else -> TITLE_ASC
                }
            }
        }
    }
}
