/*
 * Shows the anime of one cour, whose id and name arrive as the "id" and "name" intent extras, in a
 * RecyclerView, with OtherCourPresenter doing the loading and persistence. The presenter is built
 * with this activity as its AnimeListView2. It answers through onAnimesLoaded, which installs the
 * adapter and closes the progress dialog, and through onBitmapLoaded, which fills bitmapCache and
 * schedules a redraw. Favorites and the schedule are held in memory while the screen is shown.
 * They are reread from the presenter in onCreate and onResume, edited by the row handlers and the
 * day dialog, and written back in onPause.
 */
package jp.renronex.larappneo.view

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import databinding.ActivityAnimeListBinding
import java.util.LinkedList
import jp.renronex.larappneo.R
import jp.renronex.larappneo.data.AnimeSchedule
import jp.renronex.larappneo.data.AnimeScheduleType
import jp.renronex.larappneo.data.LarAnime
import app.anime2.OtherCourPresenter
import app.schedule.AnimeListView2
import util.AdLoader

class OtherThanNewAnimeListActivity : AppCompatActivity(), AnimeListView2 {

    private lateinit var binding: ActivityAnimeListBinding
    private var courId: String? = null
    private var courName: String? = null

    private var presenter: OtherCourPresenter? = null
    /**
     * Holds anime ids as strings made from the Int id, so every lookup must convert with toString.
     * It is changed in place and only persisted in onPause.
     */
    private var favoriteIds: MutableSet<String> = HashSet()
    private var schedule: AnimeSchedule? = null

    private var animes: List<LarAnime> = LinkedList()

    /**
     * Keyed by anime id and filled only by onBitmapLoaded. It is not emptied by
     * presenter.clearCache, so loaded images stay for the life of the activity.
     */
    private val bitmapCache = HashMap<Int, Bitmap>()

    private var progressDialog: ProgressDialog? = null
    private var handler: Handler? = null

    // ===== Lifecycle =====

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAnimeListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The handler is bound to the looper onCreate runs on, so the list refresh in
        // onBitmapLoaded runs on that thread whichever thread delivers the bitmap.
        handler = Handler(Looper.myLooper()!!)
        presenter = OtherCourPresenter(applicationContext, this)
        setupToolbar()
        // The spinner is shown before loadCourAnimes is called and stays up until onAnimesLoaded
        // dismisses it; it cannot be cancelled by the user.
        showProgress("データ取得中")
        favoriteIds = presenter!!.getFavoriteIds().toHashSet()
        schedule = presenter!!.getCurrentSchedule()

        // If the extra is missing, courId stays null and is still passed to loadCourAnimes.
        courId = intent.getSerializableExtra("id") as String?
        courName = intent.getSerializableExtra("name") as String?
        presenter!!.loadCourAnimes(courId)

        val mLayoutManager = LinearLayoutManager(this)
        binding.animeList.setHasFixedSize(true)
        binding.animeList.layoutManager = mLayoutManager

        AdLoader.loadAd(this, findViewById<AdView>(R.id.adView))
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter!!.clearCache()
        dismissProgress()
    }

    override fun onPause() {
        super.onPause()
        // Saving here means favorite toggles and day choices survive leaving the screen, for
        // example when opening AnimeActivity. onResume then rereads both, so changes made
        // elsewhere show up.
        presenter!!.saveFavorites(favoriteIds)
        presenter!!.saveSchedule(schedule)
        presenter!!.clearCache()
    }

    override fun onResume() {
        super.onResume()
        favoriteIds = presenter!!.getFavoriteIds().toHashSet()
        schedule = presenter!!.getCurrentSchedule()
        // Before onAnimesLoaded has set an adapter this does nothing, because the adapter is null.
        refreshList()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    // ===== UI =====

    private fun showProgress(message: String) {
        // The dialog is created once and reused, so each later call only updates the message and
        // shows it again.
        if (progressDialog == null)
            progressDialog = ProgressDialog(this)
        progressDialog!!.apply {
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setMessage(message)
            setCancelable(false)
            show()
        }
    }

    private fun dismissProgress() {
        progressDialog?.dismiss()
    }

    private fun setupToolbar() {
        val name = intent.getSerializableExtra("name") as String?
        binding.toolbar.title = name + "の新規以外のアニメ"
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun refreshList() {
        binding.animeList.adapter?.notifyDataSetChanged()
    }

    fun showScheduleDialog(animeId: Int) {
        // The tapped index, 0 to 8 in this order, is passed unchanged to
        // AnimeScheduleType.fromInt. For example, "金曜日" gives which = 4. Reordering this array
        // changes which type is stored.
        val items = arrayOf<CharSequence>("月曜日", "火曜日", "水曜日", "木曜日", "金曜日", "土曜日", "日曜日", "不定期", "MY番組表から削除")
        AlertDialog.Builder(this)
            .setTitle("MY番組表に追加する曜日を選択してください。")
            .setItems(items) { _, which ->
                val type = AnimeScheduleType.fromInt(which)
                // Changes only the in-memory schedule; it reaches storage in onPause. The refresh
                // redraws the schedule labels.
                schedule!!.addSchedule(animeId.toString(), type)
                refreshList()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    // ===== AnimeListView2 Implementation =====

    override fun onBitmapLoaded(animeId: Int, bitmap: Bitmap) {
        // The bitmap is cached before the redraw so that the rebind finds it and shows it instead
        // of requesting it again.
        bitmapCache[animeId] = bitmap
        handler!!.post { refreshList() }
    }

    override fun onAnimesLoaded(animes: List<LarAnime>) {
        // An empty result shows the not-found text, and the list stays empty with zero items.
        binding.notFoundTextView.visibility = if (animes.isEmpty()) View.VISIBLE else View.GONE
        this.animes = animes

        // A fresh adapter is made for each result, replacing any earlier one.
        val mAdapter = AnimeListAdapter(R.layout.anime_list_item_layout, animes)
        binding.animeList.adapter = mAdapter
        dismissProgress()
    }

    // ===== Adapter & ViewHolder =====

    inner class AnimeListAdapter(
        private val layoutId: Int,
        animes: List<LarAnime>
    ) : RecyclerView.Adapter<AnimeViewHolder>() {

        private val animes: List<LarAnime> = animes

        override fun onBindViewHolder(viewHolder: AnimeViewHolder, position: Int) {
            val item = animes[position]

            // Each bind that misses the cache clears the image, so a recycled row does not keep
            // the previous anime's picture. It then calls loadImage again, even if an earlier
            // request for that id has not answered yet.
            if (bitmapCache[item.id] != null) {
                viewHolder.animeImageView.setImageBitmap(bitmapCache[item.id])
            } else {
                viewHolder.animeImageView.setImageBitmap(null)
                // Anime without an image stay blank and request nothing.
                item.image?.let {
                    presenter!!.loadImage(item.id, it.medium)
                }
            }

            viewHolder.titleView.text = item.title
            updateFavoriteIcon(item.id, viewHolder.favoriteView)
            viewHolder.favoriteView.setOnClickListener { toggleFavorite(item, it) }
            viewHolder.cardView.id = viewHolder.adapterPosition
            viewHolder.cardView.setOnClickListener { openAnimeDetail(item, it) }
            // The label text is produced by the presenter from the current schedule and this
            // anime's id.
            viewHolder.scheduleTextView.text = presenter!!.formatLabel(schedule, item.id)
            viewHolder.scheduleTextView.setOnClickListener { onScheduleClick(item, it) }
        }

        private fun toggleFavorite(item: LarAnime, view: View) {
            val idStr = item.id.toString()
            // For id 42 the key is "42": present means remove, absent means add.
            if (favoriteIds.contains(idStr)) {
                favoriteIds.remove(idStr)
            } else {
                favoriteIds.add(idStr)
            }
            // Only the tapped icon is redrawn, not the whole list.
            updateFavoriteIcon(item.id, view)
        }

        private fun openAnimeDetail(item: LarAnime, view: View) {
            val intent = Intent(this@OtherThanNewAnimeListActivity, AnimeActivity::class.java)
            intent.putExtra("id", item.id)
            this@OtherThanNewAnimeListActivity.startActivity(intent)
        }

        private fun onScheduleClick(item: LarAnime, view: View) {
            showScheduleDialog(item.id)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnimeViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false)
            return AnimeViewHolder(v)
        }

        override fun getItemCount(): Int = animes.size
    }

    private fun updateFavoriteIcon(targetId: Int, imageView: View?) {
        // An id counts as a favorite only if its string form is in favoriteIds. For example, 7
        // matches "7" and selects favorite_on.
        val contains = favoriteIds.contains(targetId.toString())
        (imageView as ImageView?)!!.setImageResource(if (contains) R.drawable.favorite_on else R.drawable.favorite_off)
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not search the view tree
     * again.
     */
    inner class AnimeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.title_text)
        val favoriteView: ImageView = view.findViewById(R.id.favorite_image)
        val animeImageView: ImageView = view.findViewById(R.id.anime_image)
        val cardView: CardView = view.findViewById(R.id.anime_card_view)
        val scheduleTextView: TextView = view.findViewById(R.id.scheduleText)
    }
}
