/*
 * Shows a weekly anime schedule as a RecyclerView split into day sections, letting the user copy
 * entries into a personal schedule and filter rows by keyword or favorites. The intent extra
 * "type" picks the data set ("TV" or "D"). On each resume the stored favorites and personal
 * schedule are read and the presenter is asked to load data. Its callbacks run onScheduleLoaded
 * and then onScheduleListLoaded, which builds a flat row list and installs the adapter. Filtering
 * never removes rows: bind hides non-matching cards, and every filter, search or image change just
 * rebinds the whole adapter.
 */
package jp.renronex.larappneo.view

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import search.KeywordMatcher
import databinding.ActivityStaticAnimeScheduleBinding
import app.anime.InterstitialAdManager
import jp.renronex.larappneo.R
import jp.renronex.larappneo.data.AnimeDay
import jp.renronex.larappneo.data.AnimeSchedule
import jp.renronex.larappneo.data.AnimeTime
import jp.renronex.larappneo.data.LarAnime
import jp.renronex.larappneo.data.ScheduleRecyclerItem
import jp.renronex.larappneo.data.ScheduleRecyclerType
import app.anime2.StaticAnimeSchedulePresenter
import util.AdLoader
import app.schedule.StaticAnimeScheduleView

class StaticAnimeScheduleActivity : AppCompatActivity(),StaticAnimeScheduleView {
    private lateinit var binding: ActivityStaticAnimeScheduleBinding
    /**
     * Keyed by anime id. Only onBitmapLoaded adds entries, and AnimeItemViewHolder.bind reads
     * them.
     */
    private val bitmapCache: HashMap<Int, Bitmap> = HashMap()
    /**
     * Built in onCreate on that thread's looper. onBitmapLoaded posts its adapter refresh through
     * it.
     */
    private lateinit var handler:Handler
    private lateinit var presenter: StaticAnimeSchedulePresenter
    /**
     * Adapter positions of the section headers, in the order Monday to Sunday, then occasionally.
     * Index i matches the i passed by the day buttons in setupClickListeners. The list is rebuilt
     * on every onScheduleListLoaded.
     */
    private var sectionIndexes = ArrayList<Int>()
    private lateinit var searchView: SearchView
    /**
     * An empty string means no keyword filter. It is read on every bind, so a change shows only
     * after the adapter is notified.
     */
    private var searchQuery = ""
    private var animeType = "TV"
    private var favoriteIds: MutableSet<String> = HashSet()
    /**
     * The user's personal schedule and times. They are loaded from the presenter in onResume,
     * edited by the add button in bind, and written back in onPause.
     */
    private var mySchedule = AnimeSchedule()
    private var myTime: AnimeTime = AnimeTime()
    /**
     * The loaded schedule, time and start-day data set by onScheduleLoaded. Each bind reads them
     * by the anime id as a string.
     */
    private var schedule = AnimeSchedule()
    private var time: AnimeTime = AnimeTime()
    private var day: AnimeDay = AnimeDay()
    /**
     * Saved in onPause by saveScrollPosition and restored after the list is rebuilt. Both stay 0
     * until the first pause.
     */
    private var firstVisiblePosition = 0
    private var scrollOffset = 0

    companion object {
        /**
         * Orders two anime by their time strings, using String.compareTo. The ordering is
         * therefore lexicographic: "9:00" sorts after "10:00" because '9' > '1'.
         */
        private fun compareAnimeTimes(
            time: AnimeTime,
            anime1: LarAnime,
            anime2: LarAnime
        ): Int {
            return time.getTime(anime1.id.toString())
                .compareTo(time.getTime(anime2.id.toString()))
        }
    }

    /**
     * アダプタークラス
     */
    inner class ScheduleAdapter(private val items: List<ScheduleRecyclerItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The cast depends on the row's type tag. SECTION and NOTHING rows carry a String and BODY
         * rows carry a LarAnime, so a mismatched pair throws ClassCastException.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            when(holder){
                is SectionViewHolder -> holder.bind(item.obj as String)
                is AnimeItemViewHolder -> holder.bind(anime = item.obj as LarAnime)
                is NothingViewHolder -> holder.bind(item.obj as String)
            }
        }

        override fun getItemCount() = items.size

        /**
         * The enum's int becomes the view type. onCreateViewHolder turns it back with fromInt to
         * choose the layout and holder.
         */
        override fun getItemViewType(position: Int): Int = items[position].type.int

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (ScheduleRecyclerType.fromInt(viewType)) {
                ScheduleRecyclerType.SECTION -> SectionViewHolder(inflater.inflate(R.layout.anime_schedule_section_layout,parent, false))
                ScheduleRecyclerType.BODY -> AnimeItemViewHolder(inflater.inflate(R.layout.static_anime_schedule_item_layout,parent, false))
                ScheduleRecyclerType.NOTHING -> NothingViewHolder(inflater.inflate(R.layout.anime_schedule_nothing_layout,parent, false))
            }
        }
    }

    // 各ViewHolder

    /**
     * 項目用VieHolder
     * @param view 親のビュー
     */
    inner class AnimeItemViewHolder(view: View) : RecyclerView.ViewHolder(view){
        private val rootView = view
        private val card = view.findViewById<CardView>(R.id.schedule_card_view)
        private val titleText = view.findViewById<TextView>(R.id.title_text)
        private val image = view.findViewById<ImageView>(R.id.anime_image)
        private val layout = view.findViewById<LinearLayout>(R.id.schedule_linear_layout)
        private val dayText = view.findViewById<TextView>(R.id.dayText)
        private val scheduleText = view.findViewById<TextView>(R.id.scheduleText)
        private val timeText = view.findViewById<TextView>(R.id.timeText)
        private val addButton = view.findViewById<Button>(R.id.addMySchedule)

        /**
         * Holders are recycled, so every field, listener and the visibility are set again on each
         * call.
         */
        fun bind(anime:LarAnime){
            val bitmap = bitmapCache[anime.id]
            // 画像がキャッシュ済みかチェック
            if(bitmap != null){
                image.setImageBitmap(bitmap)
            }else{
                image.setImageBitmap(null)
                if(anime.image != null)presenter.loadImage(anime.id, anime.image.medium)
            }

            titleText.text = anime.title
            layout.setOnClickListener {
                val intent = Intent(this@StaticAnimeScheduleActivity,AnimeActivity::class.java)
                intent.putExtra("id", anime.id)
                startActivity(intent)
            }
            // An empty start day shows "-". Any other value X shows as "X~".
            val startDay = day.getDay(anime.id.toString())
            if(startDay == "") dayText.text = "-"
            else dayText.text = "$startDay~"
            scheduleText.text = presenter.formatDay(schedule, anime.id)
            timeText.text = time.getTime(anime.id.toString())
            updateAddButton(anime.id.toString())
            // Toggles membership. Adding copies this anime's schedule type and time from the
            // loaded data into mySchedule and myTime. Removing deletes both entries. The change
            // stays in memory until onPause saves it, and the button label is refreshed at once.
            addButton.setOnClickListener {
                if(!mySchedule.containsSchedule(anime.id.toString())){
                    mySchedule.addSchedule(anime.id.toString(),schedule.getAnimeScheduleType(anime.id.toString()))
                    myTime.addTime(anime.id.toString(),time.getTime(anime.id.toString()))
                } else{
                    mySchedule.removeSchedule(anime.id.toString())
                    myTime.removeTime(anime.id.toString())
                }
                updateAddButton(anime.id.toString())
            }

            val favoriteOnly = binding.favoriteOnlyCheck.isChecked
            val isFavorite = favoriteIds.contains(anime.id.toString())

            // Resets to visible first, because a recycled holder may have been hidden on an
            // earlier bind. Hidden cards keep their adapter positions, so sectionIndexes stays
            // valid while filtering.
            card.visibility = View.VISIBLE
            if(searchQuery != ""){
                // Both query and title are lowercased, so matching ignores case. A title that
                // fails returns early, so the favorites check runs only for cards that pass the
                // search.
                val matcher = KeywordMatcher(searchQuery.lowercase())
                if(!matcher.matches(anime.title.lowercase())){
                    card.visibility = View.GONE
                    return
                }
            }
            if(favoriteOnly && !isFavorite){
                card.visibility = View.GONE
            }
        }
        /**
         * The label and background follow whether the id is already in mySchedule: a red delete
         * button if present, the copy button otherwise.
         */
        fun updateAddButton(id:String){
            if(mySchedule.containsSchedule(id)){
                addButton.setText(R.string.delete_schedule_button)
                addButton.background = resources.getDrawable(R.drawable.curve_red_button_background)
            }
            else{
                addButton.setText(R.string.copy_schedule_button)
                addButton.background = resources.getDrawable(R.drawable.curve_button_background)
            }
        }
    }

    /**
     * セクション用のViewHolder
     * @param view 親のビュー
     */
    inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view){
        private val rootView = view
        private val sectionText = view.findViewById<TextView>(R.id.sectionText)

        fun bind(text: String){
            sectionText.text = text
        }
    }

    /**
     * セクションに項目がない場合用のViewHolder
     * @param view 親のビュー
     */
    inner class NothingViewHolder(view: View) : RecyclerView.ViewHolder(view){
        private val rootView = view
        private val nothingText = view.findViewById<TextView>(R.id.nothingText)

        fun bind(text: String){
            nothingText.text = text
        }
    }

    // 各メソッド
    private fun setupToolbar(){
        // The cast throws if the "type" extra is missing. A value other than "TV" or "D" leaves
        // the toolbar title unset.
        animeType = intent.getSerializableExtra("type") as String
        if(animeType == "TV") binding.toolbar.title = "TV番組表"
        else if(animeType == "D") binding.toolbar.title = "dアニメストア番組表"

        //Toolbarをセット
        setSupportActionBar(binding.toolbar)
        // The non-null assertion relies on setSupportActionBar having just installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
    }

    // RecyclerViewの各セクションに配置されるアニメを追加
    private fun addSection(
        items: ArrayList<ScheduleRecyclerItem>,
        list: HashMap<String, MutableList<LarAnime>>,
        section: String, key: String
    ) {
        // The position is recorded before the header is added, so it equals the header's index.
        // Example: Monday with three anime takes rows 0–3, so the Tuesday header is stored as 4.
        sectionIndexes.add(items.size) // セクションの位置を保存
        items.add(ScheduleRecyclerItem(ScheduleRecyclerType.SECTION, section)) // セクションを追加

        // A day missing from the map gets an empty list put into it, which keeps the non-null
        // assertions below valid. That day then shows only its header and one NOTHING row.
        if (!list.containsKey(key)) list[key] = mutableListOf()
        list[key]!!.forEach { anime ->
            items.add(ScheduleRecyclerItem(ScheduleRecyclerType.BODY,anime))
        }

        if(list[key]!!.isEmpty()) items.add(ScheduleRecyclerItem(ScheduleRecyclerType.NOTHING,getString(R.string.nothing)))
    }

    /**
     * Rebinds every row. This is how search, favorites and image changes become visible, since
     * bind applies them.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun notifyAdapterChanged() {
        binding.recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * The offset is the first attached child's top minus the top padding. With no child it falls
     * back to 0.
     */
    private fun saveScrollPosition() {
        val layoutManager = binding.recyclerView.layoutManager as LinearLayoutManager
        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val firstVisibleView = binding.recyclerView.getChildAt(0)
        scrollOffset = firstVisibleView?.top?.minus(binding.recyclerView.paddingTop) ?: 0
    }

    private fun scrollToSection(sectionIndex: Int) {
        // An index with no recorded header is ignored. Before the first list load sectionIndexes
        // is empty, so the day buttons do nothing.
        if (sectionIndexes.size <= sectionIndex) return
        (binding.recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(sectionIndexes[sectionIndex], 0)
    }

    private fun setupClickListeners() {
        // Indexes 0–7 follow the addSection call order in onScheduleListLoaded. Changing that
        // order means changing these.
        binding.mondayButton.setOnClickListener { scrollToSection(0) }
        binding.tuesdayButton.setOnClickListener { scrollToSection(1) }
        binding.wednesdayButton.setOnClickListener { scrollToSection(2) }
        binding.thursdayButton.setOnClickListener { scrollToSection(3) }
        binding.fridayButton.setOnClickListener { scrollToSection(4) }
        binding.saturdayButton.setOnClickListener { scrollToSection(5) }
        binding.sundayButton.setOnClickListener { scrollToSection(6) }
        binding.occasionallyButton.setOnClickListener { scrollToSection(7) }
    }

    /**
     * Replaces each day's list with a new sorted list, keeping only existing keys. Ties keep their
     * input order, because sortedWith is stable.
     */
    fun sortAnimeListsByTime(larAnimeMap: HashMap<String, MutableList<LarAnime>>, time:AnimeTime) {
        larAnimeMap.forEach { (key, animeList) ->
            larAnimeMap[key] = animeList.sortedWith(Comparator{anime1,anime2 -> compareAnimeTimes(time,anime1,anime2)}).toMutableList()
        }
    }

    /**
     * The bitmap is stored first, so the posted refresh finds it in bitmapCache when rows rebind.
     */
    override fun onBitmapLoaded(animeId: Int, bitmap: Bitmap) {
        bitmapCache[animeId] = bitmap
        handler.post {
            notifyAdapterChanged()
        }
    }

    override fun onScheduleListLoaded(larAnimeMap: HashMap<String, MutableList<LarAnime>>) {
        // Reset first, because addSection appends. Without this, positions from earlier loads
        // would stay ahead of the new ones.
        sectionIndexes = ArrayList()
        sortAnimeListsByTime(larAnimeMap,time)
        val items = ArrayList<ScheduleRecyclerItem>()
        addSection(items,larAnimeMap,getString(R.string.monday),AnimeSchedule.MONDAY_KEY)
        addSection(items,larAnimeMap,getString(R.string.tuesday),AnimeSchedule.TUESDAY_KEY)
        addSection(items,larAnimeMap,getString(R.string.wednesday),AnimeSchedule.WEDNESDAY_KEY)
        addSection(items,larAnimeMap,getString(R.string.thursday),AnimeSchedule.THURSDAY_KEY)
        addSection(items,larAnimeMap,getString(R.string.friday),AnimeSchedule.FRIDAY_KEY)
        addSection(items,larAnimeMap,getString(R.string.saturday),AnimeSchedule.SATURDAY_KEY)
        addSection(items,larAnimeMap,getString(R.string.sunday),AnimeSchedule.SUNDAY_KEY)
        addSection(items,larAnimeMap,getString(R.string.occasionally),AnimeSchedule.OCCASIONALLY_KEY)
        // A new adapter is created on every load, not updated in place.
        binding.recyclerView.adapter = ScheduleAdapter(items)
        val layoutManager = binding.recyclerView.layoutManager as LinearLayoutManager
        // Restores the position saved by the last onPause. On a first launch both values are 0,
        // giving the top.
        layoutManager.scrollToPositionWithOffset(firstVisiblePosition, scrollOffset)
    }

    override fun onScheduleLoaded(
        animeSchedule: AnimeSchedule,
        animeTime: AnimeTime,
        animeDay: AnimeDay
    ) {
        // These must be set before loadAnimeList starts, because the rows built from its result
        // are bound against them.
        schedule = animeSchedule
        time = animeTime
        day = animeDay
        // アニメリストの読み込み
        presenter.loadAnimeList(schedule)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStaticAnimeScheduleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // myLooper() is asserted non-null. onCreate runs on the main thread, which has a looper.
        handler = Handler(Looper.myLooper()!!)
        presenter = StaticAnimeSchedulePresenter(applicationContext, mStaticAnimeScheduleView = this)

        // setupToolbar must run before the notOnairButton code below, because it sets animeType.
        setupToolbar()
        setupClickListeners()

        // お気に入り一覧をロード
        favoriteIds = presenter.favorites as MutableSet<String>

        // レイアウトマネージャーを設定
        val layoutManager = LinearLayoutManager(this)
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = layoutManager

        // Toggling the checkbox only rebinds. bind reads its checked state for each card.
        binding.favoriteOnlyCheck.setOnClickListener{
            notifyAdapterChanged()
            binding.recyclerView.invalidate()
        }

        binding.notOnairButton.setOnClickListener {
            val intent = Intent(this, NotOnairAnimeListActivity::class.java)
            intent.putExtra("type", animeType)
            startActivity(intent)
        }
        // Any type other than "D" gets the TV label.
        binding.notOnairButton.text = if(animeType == "D") "dアニメストアで放送しないアニメ" else "TVで放送しないアニメ"
        AdLoader.loadAd(this,findViewById<AdView>(R.id.adView))
        InterstitialAdManager.loadAdOnce(applicationContext)
        InterstitialAdManager.showAdRandomly(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.static_schedule_menu, menu)
        // メニューアイテムからSearchViewを取得
        val searchItem = menu.findItem(R.id.static_schedule_menu_search_view)
        searchView = searchItem.actionView as SearchView
        searchView.isSubmitButtonEnabled = false

        // 検索バーのテキスト部分を取得
        val editText = searchView.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)
        // 文字色を白に設定
        editText.setTextColor(Color.WHITE)
        editText.setHintTextColor(Color.WHITE)

        // Puts back a query kept from before the menu was rebuilt. The hint is shown only when
        // there is no query.
        if(searchQuery != ""){
            searchView.setQuery(searchQuery,false)
        }else{
            searchView.queryHint = "キーワード"
        }

        // リスナーを設定
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves the SearchView's default handling in place.
            override fun onQueryTextSubmit(searchWord: String): Boolean {
                searchQuery = searchWord
                notifyAdapterChanged()
                searchView.clearFocus()
                return false
            }
            // Every keystroke updates the query and rebinds all rows, so filtering is live.
            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery = newText
                notifyAdapterChanged()
                return false
            }
        })

        // Closing the search clears the filter. Returning false lets the SearchView go on with its
        // own close handling.
        searchView.setOnCloseListener {
            searchQuery = ""
            notifyAdapterChanged()
            false
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This calls the presenter's cache clearing. The activity's own bitmapCache is not touched
        // here.
        presenter.clearImageCache()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the activity. The item is still passed on to super.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // お気に入り一覧を保存
        presenter.saveFavorites(favoriteIds)
        presenter.saveSchedule(mySchedule)
        presenter.removeStaleTimes(myTime,mySchedule)
        presenter.saveTime(myTime)
        presenter.clearImageCache()
        // Recorded here so the list rebuilt after the next resume can return to the same place.
        saveScrollPosition()
    }

    /**
     * Reloads state on every resume. loadTvSchedules or loadSchedules starts the chain
     * onScheduleLoaded, then loadAnimeList, then onScheduleListLoaded.
     */
    override fun onResume() {
        super.onResume()
        // The in-memory favorites and personal schedule are replaced by the presenter's stored
        // copies on every resume.
        favoriteIds = presenter.favorites as MutableSet<String>
        mySchedule = presenter.schedule
        myTime = presenter.time
        // スケジュールデータを読み込む
        val type = intent.getSerializableExtra("type") as String
        // A type other than "TV" or "D" starts no load, so the list stays as it was.
        if(type == "TV"){
            // スケジュールデータの更新
            presenter.loadTvSchedules()
        }
        else if(type == "D"){
            // スケジュールデータの更新
            presenter.loadSchedules()
        }
    }
}
