/*
 * Shows the user's weekly anime schedule as one scrolling list with a section for each weekday
 * plus an irregular section, and lets each show be favorited, moved to another day or given a
 * broadcast time. On resume the activity reads favorites, schedule and times from the presenter
 * and asks it to load the list for that schedule; onAnimeListLoaded sorts each day, flattens the
 * map into section, body and "nothing" rows and installs a new adapter at the saved scroll
 * position. Row images are requested through the presenter and cached in onBitmapLoaded. Dialog
 * edits change the in-memory schedule and time objects, which onPause hands back to the presenter
 * for saving.
 */
package jp.renronex.larappneo.view

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import databinding.ActivityAnimeScheduleBinding
import app.anime.InterstitialAdManager
import jp.renronex.larappneo.R
import jp.renronex.larappneo.data.AnimeSchedule
import jp.renronex.larappneo.data.AnimeScheduleType
import jp.renronex.larappneo.data.AnimeTime
import jp.renronex.larappneo.data.LarAnime
import jp.renronex.larappneo.data.ScheduleRecyclerItem
import jp.renronex.larappneo.data.ScheduleRecyclerType
import app.anime2.AnimeSchedulePresenter
import util.AdLoader
import app.schedule.AnimeScheduleView

class AnimeScheduleActivity : AppCompatActivity(),
    AnimeScheduleView {
    /**
     * Set by saveScrollPosition (in onPause and before a day change) and reapplied after every
     * list rebuild, so a reload keeps the same row at the same pixel offset instead of jumping to
     * the top.
     */
    private var firstVisiblePosition = 0
    private var firstVisibleOffset = 0
    private lateinit var presenter: AnimeSchedulePresenter
    /**
     * Bound to the looper of the thread that runs onCreate, so refreshes posted from
     * onBitmapLoaded run on that thread whatever thread the callback arrives on.
     */
    private lateinit var handler: Handler
    private lateinit var binding: ActivityAnimeScheduleBinding
    /**
     * Keyed by anime id; filled by onBitmapLoaded and read in AnimeViewHolder.bind, so a row
     * rebound after scrolling shows its image without a new request.
     */
    private val bitmapCache = HashMap<Int, Bitmap>()
    /**
     * Adapter position of each section header in the order the headers were added, so index 0 is
     * Monday and index 7 is the irregular section; scrollToSection reads it.
     */
    private var sectionIndexes = ArrayList<Int>()
    /**
     * Holds anime ids as strings; favorite taps add and remove ids here, and onPause passes the
     * set to the presenter to save.
     */
    private var favoriteIds: MutableSet<String> = HashSet()
    /**
     * Both objects are replaced from the presenter on each resume; the day and time dialogs change
     * them in place until onPause saves them.
     */
    private var schedule = AnimeSchedule()
    private var animeTime = AnimeTime()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAnimeScheduleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        handler = Handler(Looper.myLooper()!!)
        presenter = AnimeSchedulePresenter(applicationContext, this)
        setupToolbar()
        setupClickListeners()

        // Cast to a mutable set because the favorite button in each row adds and removes ids
        // directly; onResume loads the set again.
        favoriteIds = presenter.favorites as MutableSet<String>

        val linearLayoutManager = LinearLayoutManager(this)
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = linearLayoutManager

        AdLoader.loadAd(this, findViewById<AdView>(R.id.adView))

        InterstitialAdManager.loadAdOnce(applicationContext)
        InterstitialAdManager.showAdRandomly(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter's image cache is also cleared in onPause; the activity's own bitmapCache
        // is not touched here.
        presenter.clearImageCache()
    }

    private fun setupToolbar() {
        binding.toolbar.title = "MY番組表"
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        binding.searchButton.setOnClickListener {
            val intent = Intent(this, SearchActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Appends one header row, then one body row per anime stored under key, or a single "nothing"
     * row when that day has no shows. For example, Monday with two shows fills positions 0 to 2,
     * an empty Tuesday records header 3 plus a nothing row at 4, and Wednesday's header lands at
     * 5.
     */
    private fun addSectionItems(
        items: ArrayList<ScheduleRecyclerItem>,
        larAnimeMap: HashMap<String, List<LarAnime>>,
        section: String,
        key: String
    ) {
        // The size is recorded before the header is added, so it equals the header's adapter
        // position.
        sectionIndexes.add(items.size)
        items.add(
            ScheduleRecyclerItem(
                ScheduleRecyclerType.SECTION,
                section
            )
        )
        // A missing key is inserted into the caller's map as an empty list, so the getValue calls
        // below do not throw and the day gets its "nothing" row.
        if (!larAnimeMap.containsKey(key)) {
            larAnimeMap[key] = ArrayList()
        }
        for (anime in larAnimeMap.getValue(key)) {
            items.add(ScheduleRecyclerItem(ScheduleRecyclerType.BODY, anime))
        }
        if (larAnimeMap.getValue(key).isEmpty()) {
            items.add(
                ScheduleRecyclerItem(
                    ScheduleRecyclerType.NOTHING,
                    getString(R.string.nothing)
                )
            )
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun notifyAdapterChanged() {
        // There is no adapter until the first onAnimeListLoaded, so a bitmap or time change that
        // comes earlier only updates state and skips the redraw.
        val adapter = binding.recyclerView.adapter ?: return
        adapter.notifyDataSetChanged()
    }

    private fun saveScrollPosition() {
        val layoutManager = binding.recyclerView.layoutManager as LinearLayoutManager
        // LinearLayoutManager returns NO_POSITION (-1) when nothing is laid out.
        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val firstChild = binding.recyclerView.getChildAt(0)
        // The offset is measured from the top padding because scrollToPositionWithOffset measures
        // from the same edge; with no child view the offset falls back to 0.
        firstVisibleOffset =
            if (firstChild == null) 0 else (firstChild.top - binding.recyclerView.paddingTop)
    }

    private fun scrollToSection(sectionIndex: Int) {
        // Tab indexes with no recorded header are ignored, for example taps made before the first
        // list load.
        if (sectionIndexes.size <= sectionIndex) return
        val manager = binding.recyclerView.layoutManager
        (manager as LinearLayoutManager).scrollToPositionWithOffset(sectionIndexes[sectionIndex], 0)
    }

    private fun setupClickListeners() {
        // Tabs 0 to 7 follow the order of the eight addSectionItems calls in onAnimeListLoaded,
        // Monday first and the irregular section last.
        binding.sectionTab0.setOnClickListener { scrollToSection(0) }
        binding.sectionTab1.setOnClickListener { scrollToSection(1) }
        binding.sectionTab2.setOnClickListener { scrollToSection(2) }
        binding.sectionTab3.setOnClickListener { scrollToSection(3) }
        binding.sectionTab4.setOnClickListener { scrollToSection(4) }
        binding.sectionTab5.setOnClickListener { scrollToSection(5) }
        binding.sectionTab6.setOnClickListener { scrollToSection(6) }
        binding.sectionTab7.setOnClickListener { scrollToSection(7) }
    }

    /**
     * Sorting must come before flattening because addSectionItems copies each list in its current
     * order; sectionIndexes is reset so the new header positions are not appended after the old
     * ones.
     */
    override fun onAnimeListLoaded(larAnimeMap: HashMap<String, List<LarAnime>>) {
        sectionIndexes = ArrayList()
        sortAnimeByTime(larAnimeMap, animeTime)
        val animeRecyclerItemList = ArrayList<ScheduleRecyclerItem>()
        addSectionItems(
            animeRecyclerItemList,
            larAnimeMap,
            getString(R.string.monday),
            AnimeSchedule.MONDAY_KEY
        )
        addSectionItems(
            animeRecyclerItemList,
            larAnimeMap,
            getString(R.string.tuesday),
            AnimeSchedule.TUESDAY_KEY
        )
        addSectionItems(
            animeRecyclerItemList,
            larAnimeMap,
            getString(R.string.wednesday),
            AnimeSchedule.WEDNESDAY_KEY
        )
        addSectionItems(
            animeRecyclerItemList,
            larAnimeMap,
            getString(R.string.thursday),
            AnimeSchedule.THURSDAY_KEY
        )
        addSectionItems(
            animeRecyclerItemList,
            larAnimeMap,
            getString(R.string.friday),
            AnimeSchedule.FRIDAY_KEY
        )
        addSectionItems(
            animeRecyclerItemList,
            larAnimeMap,
            getString(R.string.saturday),
            AnimeSchedule.SATURDAY_KEY
        )
        addSectionItems(
            animeRecyclerItemList,
            larAnimeMap,
            getString(R.string.sunday),
            AnimeSchedule.SUNDAY_KEY
        )
        addSectionItems(
            animeRecyclerItemList,
            larAnimeMap,
            getString(R.string.occasionally),
            AnimeSchedule.OCCASIONALLY_KEY
        )
        // A new adapter replaces the old one on each load instead of updating it, so the saved
        // scroll position is applied again right after.
        val animeScheduleAdapter = ScheduleAdapter(animeRecyclerItemList)
        binding.recyclerView.adapter = animeScheduleAdapter
        val layoutManager = binding.recyclerView.layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(firstVisiblePosition, firstVisibleOffset)
    }

    /**
     * Every bitmap arrival redraws the whole list; the posted Runnable runs after this call
     * returns.
     */
    override fun onBitmapLoaded(animeId: Int, bitmap: Bitmap) {
        bitmapCache[animeId] = bitmap
        handler.post { notifyAdapterChanged() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // removeStaleTimes is given the schedule before saveTime runs, so any change it makes to
        // animeTime is part of what is saved; the scroll position is stored last so the reload
        // started in onResume can return to it.
        presenter.saveFavorites(favoriteIds)
        presenter.saveSchedule(schedule)
        presenter.removeStaleTimes(animeTime, schedule)
        presenter.saveTime(animeTime)
        presenter.clearImageCache()
        saveScrollPosition()
    }

    override fun onResume() {
        super.onResume()
        // These objects replace whatever the previous session held, and loadAnimeList then loads
        // the list for the schedule just read.
        favoriteIds = presenter.favorites as MutableSet<String>
        schedule = presenter.schedule
        animeTime = presenter.time
        presenter.loadAnimeList(schedule)
    }

    inner class AnimeViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        private var titleText: TextView = itemView.findViewById(R.id.title_text)
        private var favoriteImage: ImageView = itemView.findViewById(R.id.favorite_image)
        private var animeImage: ImageView = itemView.findViewById(R.id.anime_image)
        private var rankingLayout: LinearLayout = itemView.findViewById(R.id.ranking_linear_layout)
        private var scheduleText: TextView = itemView.findViewById(R.id.scheduleText)
        private var timeText: TextView = itemView.findViewById(R.id.timeText)

        private fun updateFavoriteIcon(id: Int) {
            val resource =
                if (favoriteIds.contains(id.toString())) R.drawable.favorite_on else R.drawable.favorite_off
            favoriteImage.setImageResource(resource)
        }

        fun bind(anime: LarAnime) {
            // A recycled holder may still show another show's image, so on a cache miss the image
            // is cleared and a load is requested. The request repeats on every bind until the
            // bitmap reaches the cache, and is skipped when the anime has no image.
            if (bitmapCache[anime.id] != null) {
                animeImage.setImageBitmap(bitmapCache[anime.id])
            } else {
                animeImage.setImageBitmap(null)
                if (anime.image != null) {
                    presenter.loadImage(anime.id, anime.image.medium)
                }
            }
            titleText.text = anime.title
            updateFavoriteIcon(anime.id)
            // Toggles the id in the activity-wide favorite set and redraws only this icon; nothing
            // is saved until onPause.
            favoriteImage.setOnClickListener {
                val id = anime.id.toString()
                if (favoriteIds.contains(id)) {
                    favoriteIds.remove(id)
                } else {
                    favoriteIds.add(id)
                }
                updateFavoriteIcon(anime.id)
            }
            rankingLayout.id = adapterPosition
            rankingLayout.setOnClickListener {
                val intent = Intent(this@AnimeScheduleActivity, AnimeActivity::class.java)
                intent.putExtra("id", anime.id)
                startActivity(intent)
            }
            // The day label comes from the presenter for the current schedule, and tapping it
            // opens the day dialog for this anime.
            scheduleText.text = presenter.getDayLabel(schedule, anime.id)
            scheduleText.setOnClickListener { showDayPicker(anime.id) }
            // The time string is read once at bind and passed to the picker as its starting value;
            // after the picker's OK the adapter refresh binds the row again, which reads the new
            // time.
            val timeString = animeTime.getTime(anime.id.toString())
            timeText.text = timeString
            timeText.setOnClickListener {
                showTimePicker(
                    anime.id,
                    timeString
                )
            }
        }
    }

    inner class NothingViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        private var nothingText: TextView = itemView.findViewById(R.id.nothingText)
        fun setNothingText(text: String) {
            nothingText.text = text
        }
    }

    inner class SectionViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        private var sectionText: TextView = itemView.findViewById(R.id.sectionText)
        fun setSectionText(text: String) {
            sectionText.text = text
        }
    }

    /**
     * View types are the int values of ScheduleRecyclerType, and onCreateViewHolder maps them back
     * with fromInt. onBindViewHolder chooses by holder class and casts obj to String for header
     * and "nothing" rows and to LarAnime for body rows, matching how addSectionItems builds the
     * items.
     */
    inner class ScheduleAdapter(private val items: List<ScheduleRecyclerItem>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type.int
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val recyclerItem = items[position]
            if (viewHolder is SectionViewHolder) {
                viewHolder.setSectionText(recyclerItem.obj as String)
            } else if (viewHolder is AnimeViewHolder) {
                viewHolder.bind(recyclerItem.obj as LarAnime)
            } else if (viewHolder is NothingViewHolder) {
                viewHolder.setNothingText(recyclerItem.obj as String)
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The when is exhaustive over the three row types, so each type that fromInt returns
            // gets its own layout.
            return when (ScheduleRecyclerType.fromInt(viewType)) {
                ScheduleRecyclerType.SECTION -> {
                    val sectionView = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.anime_schedule_section_layout, viewGroup, false)
                    SectionViewHolder(sectionView)
                }

                ScheduleRecyclerType.BODY -> {
                    val animeView = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.anime_schedule_item_layout, viewGroup, false)
                    AnimeViewHolder(animeView)
                }

                ScheduleRecyclerType.NOTHING -> {
                    val nothingView = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.anime_schedule_nothing_layout, viewGroup, false)
                    NothingViewHolder(nothingView)
                }
            }
        }
    }

    fun showDayPicker(animeId: Int) {
        // The index of the tapped entry goes straight to AnimeScheduleType.fromInt, so this order
        // must match that enum's ints: 0 to 6 are Monday to Sunday, 7 is irregular and 8 is
        // delete.
        val dayList = arrayOf(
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
        val title = "MY番組表に追加する曜日を選択してください。"
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(dayList) { _, which: Int ->
                saveScrollPosition()
                val actionType = AnimeScheduleType.fromInt(which)
                // Deleting removes both the day entry and the stored time; any other choice moves
                // the show to the chosen day, and the list is reloaded either way.
                if (actionType == AnimeScheduleType.DELETE) {
                    schedule.removeSchedule(animeId.toString())
                    animeTime.removeTime(animeId.toString())
                } else {
                    schedule.addSchedule(animeId.toString(), actionType)
                }
                presenter.loadAnimeList(schedule)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    fun showTimePicker(animeId: Int, defaultTime: String) {
        // Hours go up to 29 for late-night broadcasts
        val hourList = arrayOfNulls<String>(30)
        (0..29).forEach {
            hourList[it] = String.format("%02d", it)
        }
        val hourPicker = NumberPicker(this)
        // Blocking descendant focus keeps the picker's text field from taking focus, so values are
        // picked by scrolling instead of typing.
        hourPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        // displayedValues holds 30 labels, one for each value from min 0 to max 29, giving
        // two-digit hours such as "07".
        hourPicker.displayedValues = hourList
        hourPicker.minValue = 0
        hourPicker.maxValue = 29
        hourPicker.value = AdLoader.getHour(defaultTime).toInt()
        val minuteList = arrayOfNulls<String>(60)
        (0..59).forEach { minuteList[it] = String.format("%02d", it) }
        val minutePicker = NumberPicker(this)
        minutePicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        minutePicker.displayedValues = minuteList
        minutePicker.minValue = 0
        minutePicker.maxValue = 59
        minutePicker.value = AdLoader.getMinute(defaultTime).toInt()
        val colonText = TextView(this)
        colonText.text = ":"
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER
        layout.addView(hourPicker, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layout.addView(colonText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layout.addView(minutePicker, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val title = "放送時間を設定してください"
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val time = String.format("%02d:%02d", hourPicker.value, minutePicker.value)
                animeTime.addTime(animeId.toString(), time)
                // This only redraws the rows; the day lists are sorted again on the next rebuild,
                // such as after a day change or on resume.
                notifyAdapterChanged()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    // Sorts each day's anime list by its broadcast time
    fun sortAnimeByTime(
        larAnimeMap: HashMap<String, List<LarAnime>>,
        animeTime: AnimeTime
    ) {
        // Assigning a new list to a key that is already present does not change the map's
        // structure, so replacing values while iterating the entries does not throw
        // ConcurrentModificationException.
        for ((key, animeList) in larAnimeMap) {
            larAnimeMap[key] =
                animeList.sortedWith { a: LarAnime, b: LarAnime ->
                    compareByTime(
                        animeTime,
                        a,
                        b
                    )
                }
                    .toList()
        }
    }


    private fun compareByTime(
        animeTime: AnimeTime,
        a: LarAnime,
        b: LarAnime
    ): Int {
        // Plain string comparison, which matches time order for zero-padded "HH:MM" values:
        // "09:30" sorts before "23:00", and "23:00" before "25:10".
        return animeTime.getTime(a.id.toString())
            .compareTo(animeTime.getTime(b.id.toString()))
    }
}
