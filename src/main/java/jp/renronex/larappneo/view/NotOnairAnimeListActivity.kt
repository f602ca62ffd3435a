/*
 * Lists anime for the screen chosen by the "type" extra, using CurrentCourPresenter for data and
 * persistence. The presenter sends results back through the AnimeListCallback methods:
 * onAnimeListLoaded installs the adapter, and onImageLoaded stores each bitmap and refreshes the
 * list. The favorite ids and the schedule are read in onCreate and onResume, changed only in
 * memory by taps in the list, and saved in onPause. A progress spinner is shown until the list
 * first arrives.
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
import util.AdLoader
import app.anime2.CurrentCourPresenter
import databinding.ActivityNotOnairAnimeListBinding
import app.schedule.AnimeListCallback
import com.google.android.gms.ads.AdView
import java.util.LinkedList
import jp.renronex.larappneo.R
import jp.renronex.larappneo.data.AnimeSchedule
import jp.renronex.larappneo.data.AnimeScheduleType
import jp.renronex.larappneo.data.LarAnime

class NotOnairAnimeListActivity : AppCompatActivity(), AnimeListCallback {

    /**
     * Set in onCreate and used with !! everywhere else, so no member may touch it before onCreate
     * has run.
     */
    private var presenter: CurrentCourPresenter? = null
    private var handler: Handler? = null
    private lateinit var binding: ActivityNotOnairAnimeListBinding
    private var schedule: AnimeSchedule? = null
    private var type: String? = null
    /**
     * Holds anime ids as strings. onFavoriteClick toggles them, and they reach storage only
     * through saveFavorites in onPause.
     */
    private var favoriteIds: MutableSet<String> = HashSet()
    private var animeList: List<LarAnime> = LinkedList()
    /**
     * Keyed by anime id. onImageLoaded fills it and onBindViewHolder reads it; nothing in this
     * class removes entries.
     */
    private val bitmapCache = HashMap<Int, Bitmap>()
    private var progressDialog: ProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotOnairAnimeListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Bound to the looper of the thread running onCreate. onImageLoaded uses it so the list
        // refresh runs on that thread.
        this.handler = Handler(Looper.myLooper()!!)
        this.presenter = CurrentCourPresenter(applicationContext, this)
        // A missing extra leaves type null; setupToolbar then picks the TV title, and the null is
        // passed on to loadNowCour.
        type = intent.getSerializableExtra("type") as String?
        setupToolbar()
        // The spinner stays up until onAnimeListLoaded dismisses it, and it cannot be cancelled,
        // so the screen is blocked until the list arrives.
        showProgress("データ取得中")
        this.favoriteIds = presenter!!.getFavoriteIds().toMutableSet()
        this.schedule = presenter!!.getCurrentSchedule()
        presenter!!.loadNowCour(type)
        val manager = LinearLayoutManager(this)
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = manager
        AdLoader.loadAd(this, findViewById<AdView>(R.id.adView))
    }

    private fun setupToolbar() {
        // "D" selects the d Anime Store list, anything else the TV list
        val title: String = if (type == "D") {
            "dアニメストアで放送しないアニメ"
        } else {
            "TVで放送しないアニメ"
        }
        binding.toolbar.title = title
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun refreshList() {
        binding.recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun showProgress(message: String) {
        // Reuses one dialog, so repeated calls change the message of the same dialog instead of
        // stacking new ones.
        val dialog = progressDialog ?: ProgressDialog(this).also { progressDialog = it }
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialog.setMessage(message)
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun dismissProgress() {
        progressDialog?.dismiss()
    }

    private fun setFavoriteIcon(animeId: Int, view: View?) {
        val isFavorite = favoriteIds.contains(animeId.toString())
        // The cast and the !! below make a null view or a view that is not an ImageView throw.
        val imageView = view as ImageView?
        if (isFavorite) {
            imageView!!.setImageResource(R.drawable.favorite_on)
        } else {
            imageView!!.setImageResource(R.drawable.favorite_off)
        }
    }

    /**
     * The index of the tapped item goes straight to addToSchedule as the schedule type. For
     * example, "金曜日" passes 4 and "MY番組表から削除" passes 8, so the order of this array must match
     * AnimeScheduleType.fromInt.
     */
    fun showDayPicker(animeId: Int) {
        val days: Array<CharSequence> = arrayOf(
            "月曜日",
            "火曜日",
            "水曜日",
            "木曜日",
            "金曜日",
            "土曜日",
            "日曜日",
            "不定期",
            "MY番組表から削除"
        )
        AlertDialog.Builder(this)
            .setTitle("MY番組表に追加する曜日を選択してください。")
            .setItems(days) { _, which ->
                addToSchedule(animeId, which)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    private fun addToSchedule(animeId: Int, which: Int) {
        val animeScheduleType = AnimeScheduleType.fromInt(which)
        // This changes the schedule only in memory; it is written out in onPause. The call throws
        // if onCreate or onResume has not set schedule.
        schedule!!.addSchedule(animeId.toString(), animeScheduleType)
        refreshList()
    }

    override fun onImageLoaded(
        animeId: Int,
        bitmap: Bitmap
    ) {
        bitmapCache[animeId] = bitmap
        // The bitmap is cached before the post, so the refresh that follows binds it from
        // bitmapCache.
        handler!!.post { refreshList() }
    }

    override fun onAnimeListLoaded(larAnimeList: List<LarAnime>) {
        this.animeList = larAnimeList
        // Each call builds a new adapter over the list it was given, replacing any earlier one.
        val animeAdapter = AnimeAdapter(R.layout.anime_list_item_layout, larAnimeList)
        binding.recyclerView.setAdapter(animeAdapter)
        dismissProgress()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter!!.clearCache()
        dismissProgress()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Saving here, rather than on every tap, keeps favorite and schedule edits as long as the
        // activity reaches onPause.
        presenter!!.saveFavorites(favoriteIds)
        presenter!!.saveSchedule(schedule)
        presenter!!.clearCache()
    }

    override fun onResume() {
        super.onResume()
        // Reloads what was saved, so changes stored while this screen was paused show up when the
        // list is refreshed.
        favoriteIds = presenter!!.getFavoriteIds().toMutableSet()
        schedule = presenter!!.getCurrentSchedule()
        refreshList()
    }

    inner class AnimeViewHolder(private val rootView: View) :
        RecyclerView.ViewHolder(rootView) {
        val titleText: TextView
        val favoriteImage: ImageView
        val animeImage: ImageView
        val cardView: CardView
        val scheduleText: TextView

        init {
            titleText = itemView.findViewById(R.id.title_text)
            favoriteImage = itemView.findViewById(R.id.favorite_image)
            animeImage = itemView.findViewById(R.id.anime_image)
            cardView = itemView.findViewById(R.id.anime_card_view)
            scheduleText = itemView.findViewById(R.id.scheduleText)
        }
    }

    inner class AnimeAdapter(private val layoutId: Int, private val items: List<LarAnime>) :
        RecyclerView.Adapter<AnimeViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): AnimeViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return AnimeViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: AnimeViewHolder,
            position: Int
        ) {
            val anime = items[position]
            val cachedBitmap = bitmapCache[anime.id]
            // On a cache miss the image is cleared, so a recycled holder does not keep showing
            // another anime's picture. A load is then requested, and the refresh triggered by
            // onImageLoaded binds the cached bitmap.
            if (cachedBitmap != null) {
                holder.animeImage.setImageBitmap(cachedBitmap)
            } else {
                holder.animeImage.setImageBitmap(null)
                if (anime.image != null) {
                    presenter!!.loadImage(anime.id, anime.image.medium)
                }
            }
            holder.titleText.text = anime.title
            setFavoriteIcon(anime.id, holder.favoriteImage)

            // The listeners are set again on every bind so that they refer to the anime now shown
            // in this recycled holder.
            holder.favoriteImage.setOnClickListener { favoriteView ->
                onFavoriteClick(anime, favoriteView)
            }
            // The card's view id becomes the adapter position at bind time.
            holder.cardView.id = holder.adapterPosition
            holder.cardView.setOnClickListener { itemView ->
                onItemClick(anime, itemView)
            }

            // Uses the activity's current schedule field, so after addToSchedule and refreshList
            // the label reflects the new day.
            holder.scheduleText.text = presenter!!.formatLabel(schedule, anime.id)
            holder.scheduleText.setOnClickListener { scheduleView ->
                onScheduleClick(anime, scheduleView)
            }
        }

        private fun onFavoriteClick(anime: LarAnime, favoriteView: View) {
            val id = anime.id.toString()
            // Toggles membership and then redraws only the tapped icon; the other rows are not
            // rebound.
            if (favoriteIds.contains(id)) {
                favoriteIds.remove(id)
            } else {
                favoriteIds.add(id)
            }
            setFavoriteIcon(anime.id, favoriteView)
        }

        private fun onItemClick(anime: LarAnime, itemView: View) {
            val intent = Intent(this@NotOnairAnimeListActivity, AnimeActivity::class.java)
            // AnimeActivity receives the numeric anime id under the key "id".
            intent.putExtra("id", anime.id)
            startActivity(intent)
        }

        private fun onScheduleClick(anime: LarAnime, scheduleView: View) {
            showDayPicker(anime.id)
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }
}
