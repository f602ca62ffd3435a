/*
 * Shows the anime of one cour, which is passed in by id and name, as a list whose rows carry an
 * image, a title, a favorite toggle and a MY schedule label. The activity is the view side of an
 * AnimePresenter: it asks the presenter to load the list, the images, the recommendation and the
 * favorite image, and the presenter answers through the AnimeListView callbacks. Favorites and the
 * schedule are held in memory; they are read in onResume and written back in onPause. Images
 * arrive one at a time into a cache keyed by anime id, and each arrival redraws the list.
 */
package jp.renronex.larappneo.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import databinding.ActivityAnimeListBinding
import java.io.File
import java.util.LinkedList
import jp.renronex.larappneo.R
import jp.renronex.larappneo.data.AnimeSchedule
import jp.renronex.larappneo.data.AnimeScheduleType
import jp.renronex.larappneo.data.LarAnime
import app.anime2.AnimePresenter
import app.schedule.AnimeListView
import util.AdLoader
import util.AppLog

/**
 * One cour's anime list. The options menu reaches the presenter's other jobs and the cour's
 * ranking and other-than-new screens.
 */
class AnimeListActivity : AppCompatActivity(), AnimeListView {

    /**
     * Assigned first in onCreate. Every other method reads it, so nothing may run against it
     * before that.
     */
    private lateinit var binding: ActivityAnimeListBinding
    /**
     * Both stay null when the launching intent lacks the extras. They are passed on unchanged to
     * the presenter and to the cour screens.
     */
    private var courId: String? = null
    private var courName: String? = null

    /**
     * Created in onCreate. The later lifecycle and menu calls use !!, which relies on onCreate
     * having run first.
     */
    private var presenter: AnimePresenter? = null
    /**
     * Holds anime ids as Strings, so every lookup converts the Int id first; for example, anime 12
     * is stored as "12".
     */
    private var favoriteIds: MutableSet<String> = HashSet()
    /**
     * Stays null until onResume reads it from the presenter. It is passed to saveSchedule and
     * getScheduleText as it is.
     */
    private var schedule: AnimeSchedule? = null

    /**
     * Replaced on each showAnimes call. It is read only for the recommendation request.
     */
    private var animes: List<LarAnime> = LinkedList()

    /**
     * Keyed by anime id rather than by row position, so a cached image follows its anime whichever
     * row shows it. It is filled only in setImage and never cleared here.
     */
    private val bitmapCache = HashMap<Int, Bitmap>()

    /**
     * Created lazily by showProgress and then reused for every later message.
     */
    private var progressDialog: ProgressDialog? = null
    private var handler: Handler? = null

    // ===== Lifecycle =====

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAnimeListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Bitmap callbacks post through this main-thread handler, so the list refreshes on the UI
        // thread.
        handler = Handler(Looper.myLooper()!!)
        // The presenter gets the application context for its own work and this activity as the
        // view it calls back.
        presenter = AnimePresenter(applicationContext, this)

        // Both extras are Strings; the cour id is passed on to the presenter and the other
        // screens as it is.
        courId = intent.getStringExtra("id")
        courName = intent.getStringExtra("name")
        setupToolbar()
        // The dialog closes in showAnimes, even for an empty list.
        showProgress("データ取得中")
        // The list is expected back through showAnimes, which installs the adapter.
        presenter!!.loadAnimes(courId)

        val mLayoutManager = LinearLayoutManager(this)
        // Row changes do not change the RecyclerView's own size, so it can skip re-measuring
        // itself when items change.
        binding.animeList.setHasFixedSize(true)
        binding.animeList.layoutManager = mLayoutManager

        // The ad view is found by id on the content view, not through the binding.
        AdLoader.loadAd(this, findViewById<AdView>(R.id.adView))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing the dialog here keeps a shown dialog from outliving the activity's window.
        presenter!!.cancelImageLoads()
        dismissProgress()
    }

    override fun onPause() {
        super.onPause()
        // Favorite and schedule changes live only in memory until the activity pauses, when they
        // are saved.
        presenter!!.saveFavorites(favoriteIds)
        presenter!!.saveSchedule(schedule)
        // The bitmap cache is kept. Rows without a cached image ask for it again when they are
        // bound after resume.
        presenter!!.cancelImageLoads()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on resume picks up what another screen saved after this one paused, then
        // redraws the rows.
        favoriteIds = presenter!!.getFavorites().toHashSet()
        schedule = presenter!!.getSchedule()
        // Redraws the rows against the reloaded favorites and schedule; this has no effect until
        // showAnimes has set an adapter.
        refreshList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.anime_list_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow enabled in setupToolbar arrives as android.R.id.home and simply closes
            // this screen.
            android.R.id.home -> finish()
            // Sends the current list and favorites; the answer comes back through
            // showRecommendUrl.
            R.id.open_recommend_web -> presenter!!.requestRecommendation(courId, animes, favoriteIds)
            R.id.save_favorite_image -> saveFavoriteImage()
            R.id.post_favorite_image -> postFavoriteImage()
            R.id.open_ranking -> openCourScreen(RankingActivity::class.java)
            R.id.open_other_than_new -> openCourScreen(OtherThanNewAnimeListActivity::class.java)
        }
        // Control always reaches super, even for items handled above, so the return value comes
        // from the base class.
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == SAVE_IMAGE_REQUEST || requestCode == POST_IMAGE_REQUEST) {
            // An empty grantResults array, as after an interrupted request, is treated as a denial
            // as well.
            if (grantResults.size != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // No rationale after a denial means the user chose not to be asked again, so only
                // the settings page can grant it.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showDialog("パーミッション取得エラー", getString(R.string.permission_error_message)) { _, _ ->
                        openAppSettings()
                    }
                }
                return
            }
            // A grant continues into the job that asked.
            if (requestCode == SAVE_IMAGE_REQUEST) saveFavoriteImage() else postFavoriteImage()
        } else {
            // Codes not issued by this activity go to the base class unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // ===== UI =====

    private fun showProgress(message: String) {
        // One dialog is reused, so repeated calls only change its message.
        if (progressDialog == null)
            progressDialog = ProgressDialog(this)
        // setCancelable(false) stops the back key from closing the dialog, so only dismissProgress
        // closes it.
        progressDialog!!.apply {
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setMessage(message)
            setCancelable(false)
            show()
        }
    }

    private fun dismissProgress() {
        // Does nothing if no dialog was ever created.
        progressDialog?.dismiss()
    }

    private fun setupToolbar() {
        // The title is set on the toolbar before it becomes the support action bar, which keeps
        // this title in place of the activity label.
        binding.toolbar.title = courName
        setSupportActionBar(binding.toolbar)
        // Shows the up arrow that onOptionsItemSelected maps to finish.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun refreshList() {
        // Before the first load there is no adapter, so this does nothing.
        binding.animeList.adapter?.notifyDataSetChanged()
    }

    fun showScheduleDialog(animeId: Int) {
        // Each item's index goes to AnimeScheduleType.fromInt, so this order must match that
        // numbering. The last entry, index 8, is the removal choice.
        val items = arrayOf<CharSequence>("月曜日", "火曜日", "水曜日", "木曜日", "金曜日", "土曜日", "日曜日", "不定期", "MY番組表から削除")
        AlertDialog.Builder(this)
            .setTitle("MY番組表に追加する曜日を選択してください。")
            .setItems(items) { _, which ->
                val type = AnimeScheduleType.fromInt(which)
                // The schedule is keyed by the anime id as a String, like the favorites. The
                // change stays in memory until onPause saves it, and refreshList redraws the row
                // label from it.
                schedule!!.addSchedule(animeId.toString(), type)
                refreshList()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    private fun saveFavoriteImage() {
        // A false result ends the call here. The request code lets onRequestPermissionsResult call
        // this same method again after a grant.
        if (!presenter!!.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SAVE_IMAGE_REQUEST)) return
        // The dialog closes in onImageSaved.
        showProgress("画像生成中")
        presenter!!.saveImageToGallery(courId, favoriteIds)
    }

    private fun postFavoriteImage() {
        if (!presenter!!.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, POST_IMAGE_REQUEST)) return
        // The dialog closes in onImagePosted.
        showProgress("画像生成中")
        // Same flow as saving, but the result arrives in onImagePosted.
        presenter!!.postImageToGallery(courId, favoriteIds)
    }

    /**
     * Both screens read the cour id and name as String extras.
     */
    private fun openCourScreen(activityClass: Class<*>) {
        val intent = Intent(this, activityClass)
        intent.putExtra("id", courId)
        intent.putExtra("name", courName)
        startActivity(intent)
    }

    private fun openAppSettings() {
        // The package-scheme URI built from this app's package name opens this app's own details
        // page in system settings.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }

    /**
     * Shows one OK button. A null listener just closes the dialog.
     */
    private fun showDialog(title: String?, message: String?, listener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .create()
            .show()
    }

    /**
     * The listener runs only on OK; Cancel closes the dialog without any action.
     */
    private fun showConfirmDialog(title: String?, message: String?, listener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    // ===== AnimeListView Implementation =====

    override fun setImage(id: Int, bitmap: Bitmap) {
        // The bitmap is stored before the refresh is posted, so the rebind finds it by anime id
        // and stops asking for the image.
        bitmapCache[id] = bitmap
        // Each arriving image triggers a full notifyDataSetChanged, so the list is rebound once
        // per image.
        handler!!.post { refreshList() }
    }

    override fun showAnimes(animes: List<LarAnime>) {
        // An empty result shows the not-found text but still installs an adapter with no rows.
        binding.notFoundTextView.visibility = if (animes.isEmpty()) View.VISIBLE else View.GONE
        this.animes = animes

        // The new adapter replaces any earlier one and reads this exact list, so later changes to
        // the field do not reach it.
        val mAdapter = AnimeListAdapter(R.layout.anime_list_item_layout, animes)
        binding.animeList.adapter = mAdapter
        dismissProgress()
    }

    /**
     * A null url means no favorite is in this cour, so only the message is shown.
     */
    override fun showRecommendUrl(url: String?, message: String?) {
        if (url == null) {
            showDialog("エラー", message, null)
            return
        }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun onImageSaved(path: String, message: String) {
        dismissProgress()
        // An empty path means the image could not be made, and message carries the reason.
        if (path.isEmpty()) {
            showDialog("画像保存エラー", message, null)
            return
        }

        // The authority string must match the FileProvider declared in the manifest.
        val contentUri = FileProvider.getUriForFile(applicationContext, "jp.renronex.larappneo.fileprovider", File(path))
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(contentUri, "image/*")
        // The flags give the receiving viewer temporary access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // A failure is only logged, and the user sees no further message.
            AppLog.error(e.message)
        }
    }

    override fun onImagePosted(path: String, message: String) {
        dismissProgress()
        // Uses the same empty-path convention as onImageSaved.
        if (path.isEmpty()) {
            showDialog("画像保存エラー", message, null)
            return
        }
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            // Pinning the package makes startActivity throw ActivityNotFoundException when that
            // app is absent, which leads to the store prompt.
            intent.setPackage("com.twitter.android")
            intent.type = "image/png"
            intent.putExtra(Intent.EXTRA_TEXT, courName + "のお気に入りアニメ https://play.google.com/store/apps/details?id=jp.renronex.larappneo&hl=ja")
            // The image is attached by parsing the path string straight into a Uri.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showConfirmDialog("確認", "Twitter公式アプリがインストールされていないためGoogle Playを開きます。") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW)
                // The market scheme opens the store's page for the shared app.
                intent.data = Uri.parse("market://details?id=com.twitter.android")
                startActivity(intent)
            }
        }
    }

    override fun requestPermission(permission: String, requestCode: Int) {
        // Asks for one permission at a time. The result comes back to onRequestPermissionsResult
        // with the same code.
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }

    // ===== Adapter & ViewHolder =====

    inner class AnimeListAdapter(
        private val layoutId: Int,
        private val animes: List<LarAnime>
    ) : RecyclerView.Adapter<AnimeViewHolder>() {

        /**
         * Runs for every row that scrolls into view and for every refreshList call, so each
         * listener is rebuilt on every bind.
         */
        override fun onBindViewHolder(viewHolder: AnimeViewHolder, position: Int) {
            val item = animes[position]

            // A recycled row may still show another anime's image, so it is cleared first. Rows
            // with no image are left blank.
            if (bitmapCache[item.id] != null) {
                viewHolder.animeImageView.setImageBitmap(bitmapCache[item.id])
            } else {
                viewHolder.animeImageView.setImageBitmap(null)
                item.image?.let {
                    // The result lands in setImage, which fills the cache, so the next bind takes
                    // the cached branch. Until then, every rebind of this row requests the image
                    // again.
                    presenter!!.loadImage(item.id, it.medium)
                }
            }

            viewHolder.titleView.text = item.title
            updateFavoriteIcon(item.id, viewHolder.favoriteView)
            // A tap changes only the in-memory set; onPause saves it.
            viewHolder.favoriteView.setOnClickListener { toggleFavorite(item, it) }
            viewHolder.cardView.id = viewHolder.adapterPosition
            viewHolder.cardView.setOnClickListener { openAnimeDetail(item) }
            viewHolder.scheduleTextView.text = presenter!!.getScheduleText(schedule, item.id)
            viewHolder.scheduleTextView.setOnClickListener { showScheduleDialog(item.id) }
        }

        private fun toggleFavorite(item: LarAnime, view: View) {
            val idStr = item.id.toString()
            if (favoriteIds.contains(idStr)) {
                favoriteIds.remove(idStr)
            } else {
                favoriteIds.add(idStr)
            }
            // Updates the tapped icon directly instead of rebinding the row.
            updateFavoriteIcon(item.id, view)
        }

        private fun openAnimeDetail(item: LarAnime) {
            val intent = Intent(this@AnimeListActivity, AnimeActivity::class.java)
            // The anime id is sent as an Int extra, unlike the cour screens, which receive a
            // String id.
            intent.putExtra("id", item.id)
            startActivity(intent)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnimeViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false)
            return AnimeViewHolder(v)
        }

        override fun getItemCount(): Int = animes.size
    }

    private fun updateFavoriteIcon(targetId: Int, imageView: View) {
        // The cast works only when the view is an ImageView; the adapter always passes
        // favoriteView.
        val contains = favoriteIds.contains(targetId.toString())
        (imageView as ImageView).setImageResource(if (contains) R.drawable.favorite_on else R.drawable.favorite_off)
    }

    /**
     * Looks each child view up once per inflated row, so binds reuse these references.
     */
    inner class AnimeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.title_text)
        val favoriteView: ImageView = view.findViewById(R.id.favorite_image)
        val animeImageView: ImageView = view.findViewById(R.id.anime_image)
        val cardView: CardView = view.findViewById(R.id.anime_card_view)
        val scheduleTextView: TextView = view.findViewById(R.id.scheduleText)
    }

    companion object {
        // Request codes for the write permission; each one continues into its own job.
        private const val SAVE_IMAGE_REQUEST = 1
        /**
         * The values only need to differ from each other; onRequestPermissionsResult compares
         * against both.
         */
        private const val POST_IMAGE_REQUEST = 2
    }
}
