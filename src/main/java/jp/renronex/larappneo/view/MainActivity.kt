/*
 * Runs the main screen: a toolbar menu, a navigation drawer and a Compose schedule screen fed by a
 * CourseListViewModel. CloudSyncManager does the loading, backup and server work, and reports back
 * through the SyncView callbacks implemented here, which turn its results into view-model updates,
 * dialogs, toasts and permission requests. Sign-in state drives both the drawer header and which
 * drawer items are visible, so the two are always refreshed together. cloudSyncManager must be
 * created in onCreate before anything else touches it, and permission request codes 1 and 2 tie
 * the backup menu actions to their results in onRequestPermissionsResult.
 */
package jp.renronex.larappneo.view

import a.d_2
import a.g_2

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat

import b.b_2

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserInfo
import com.google.firebase.messaging.FirebaseMessaging

import databinding.ActivityMainBinding

import app.anime.InterstitialAdManager

import app.anime2.CloudSyncManager

import app.schedule.ScheduleScreen
import app.schedule.SyncView

import app.viewmodel.CourseListViewModel

import jp.renronex.larappneo.R
import jp.renronex.larappneo.data.Cour
import jp.renronex.larappneo.data.LarCours

import util.AppLog

/**
 * Serves as the SyncView that CloudSyncManager reports to and as the drawer's item listener, so
 * both flows end up in the methods below.
 */
class MainActivity : AppCompatActivity(), SyncView, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Nullable but assigned early in onCreate; every later use dereferences it with !!, so a
     * callback that runs before that assignment would throw.
     */
    private var cloudSyncManager: CloudSyncManager? = null
    /**
     * Created on the first showProgress call and reused afterwards; while it is still null,
     * dismissProgress does nothing.
     */
    private var progressDialog: ProgressDialog? = null
    private lateinit var binding: ActivityMainBinding

    /**
     * Activity-scoped: ScheduleScreen reads from it and onCoursesLoaded writes to it, so course
     * data survives configuration changes.
     */
    private val viewModel: CourseListViewModel by viewModels()

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; each result is passed to onSignInResult.
     */
    private val signInLauncher =
        registerForActivityResult(g_2()) { result ->
            onSignInResult(result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initToolbar()
        val context: Context = this.applicationContext
        // Must be created before updateUserHeader, updateMenuVisibility and loadCours below,
        // which all dereference it with !!.
        cloudSyncManager = CloudSyncManager(this, context)

        // Links the drawer to the toolbar's navigation icon; syncState makes the icon match
        // whether the drawer is currently open.
        val drawerToggle = ActionBarDrawerToggle(
            this,
            binding.drawerLayout,
            binding.toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        binding.drawerLayout.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
        binding.navView.setNavigationItemSelectedListener(this)

        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val statusCode = googleApiAvailability.isGooglePlayServicesAvailable(this)
        // Only a user-resolvable Play services problem produces a toast; success and unresolvable
        // errors show nothing, and onCreate continues in every case.
        if (statusCode != ConnectionResult.SUCCESS && googleApiAvailability.isUserResolvableError(statusCode)) {
            Toast.makeText(this, googleApiAvailability.getErrorString(statusCode), Toast.LENGTH_LONG).show()
        }

        // Sets the header and drawer items from the current sign-in state before the first course
        // load, so the drawer is correct even before any callback arrives.
        updateUserHeader()
        updateMenuVisibility()
        cloudSyncManager!!.loadCours()

        // The completion callback is empty, so nothing here waits on ad initialization.
        MobileAds.initialize(this) { initializationStatus ->
        }

        // Subscription results are only logged; a failed subscription is not retried here.
        FirebaseMessaging.getInstance().subscribeToTopic("news")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    AppLog.debug(TAG, "subscribe news topic success")
                } else {
                    AppLog.error(TAG, "subscribe news topic failed")
                }
            }

        FirebaseMessaging.getInstance().subscribeToTopic("news_android")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    AppLog.debug(TAG, "subscribe news_android topic success")
                } else {
                    AppLog.error(TAG, "subscribe news_android topic failed")
                }
            }

        // Preloads an interstitial ad so a later showAd call has an ad ready.
        InterstitialAdManager.loadAd(applicationContext)

        binding.composeView.setContent {
            ScheduleScreen(viewModel)
        }

        // Back closes an open drawer first; only when the drawer is already closed does it finish
        // the activity.
        onBackPressedDispatcher.addCallback {
            if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                binding.drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                finish()
            }
        }

        // Notification permission is a runtime permission only from API 33 on. Request code 3 has
        // no branch in onRequestPermissionsResult, so its result goes to super.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cloudSyncManager!!.checkOrRequestPermission(Manifest.permission.POST_NOTIFICATIONS, 3)
        }
    }

    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * For export and import, checkOrRequestPermission returning true means the action can go ahead
     * now. When it returns false nothing more happens here, and any follow-up comes through
     * onRequestPermissionsResult with the same code, 1 or 2.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.export_backup -> {
                val canAction = cloudSyncManager!!.checkOrRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)
                if (canAction) {
                    // The confirmation message includes the app's external files directory path,
                    // so the user sees where the backup will be written.
                    val message = getString(R.string.export_confirm_message, getExternalFilesDir(null)!!.path)
                    showConfirmDialog("確認", message) { _, _ ->
                        cloudSyncManager!!.exportBackup()
                    }
                }
            }
            R.id.import_backup -> {
                val canAction = cloudSyncManager!!.checkOrRequestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 2)
                if (canAction) {
                    val message = getString(R.string.import_confirm_message)
                    showConfirmDialog("確認", message) { _, _ ->
                        cloudSyncManager!!.importBackup()
                    }
                }
            }
            R.id.search -> {
                startActivity(Intent(this, SearchActivity::class.java))
            }
            R.id.show_app_info -> openAppSettings()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every branch falls through to closing the drawer and returning true, which marks the tapped
     * item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            R.id.nav_favorite -> {
                startActivity(Intent(this, FavoriteActivity::class.java))
            }
            R.id.nav_impression -> {
                val url = "https://app.example/impression_maker"
                openUrl(url)
            }
            R.id.nav_ranking -> {
                startActivity(Intent(this, AllRankingActivity::class.java))
            }
            R.id.nav_recommend -> {
                val url = "https://app.example/recommend_maker"
                openUrl(url)
            }
            R.id.nav_privacy -> {
                val url = "https://app.example/privacy_policy"
                openUrl(url)
            }
            R.id.nav_login -> {
                // The sign-in request is built by the d_2 chain and launched through
                // signInLauncher, so its outcome arrives in onSignInResult.
                signInLauncher.launch(
                    d_2.k()
                        .d()
                        .c(
                            listOf(
                                d_2.c_2.f().b(),
                                d_2.c_2.e_2().b(),
                                d_2.c_2.c_3().b()
                            )
                        )
                        .d(R.style.AppTheme)
                        .a()
                )
            }
            R.id.nav_logout -> {
                // addOnCompleteListener runs whether sign-out succeeds or fails, so the header and
                // menu are refreshed from the actual state either way.
                d_2.k().r(this)
                    .addOnCompleteListener {
                        updateUserHeader()
                        updateMenuVisibility()
                        showToast("ログアウトしました")
                    }
            }
            R.id.nav_load_from_server -> {
                val message = getString(R.string.load_from_server_confirm_message)
                // After the user confirms, an ad is loaded and shown, and then the server load
                // starts; the same order applies to saving below.
                showConfirmDialog("確認", message) { _, _ ->
                    InterstitialAdManager.loadAd(applicationContext)
                    InterstitialAdManager.showAd(this)
                    cloudSyncManager!!.loadFromServer()
                }
            }
            R.id.nav_save_to_server -> {
                val message = getString(R.string.save_to_server_confirm_message)
                showConfirmDialog("確認", message) { _, _ ->
                    InterstitialAdManager.loadAd(applicationContext)
                    InterstitialAdManager.showAd(this)
                    cloudSyncManager!!.saveToServer()
                }
            }
        }
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // grantResults is empty when a request is interrupted, so the size check treats that case
        // as a denial.
        when (requestCode) {
            1 -> {
                if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cloudSyncManager!!.exportBackup()
                } else {
                    // After a denial, a false rationale flag means the system will not show the
                    // prompt again, so the only way forward offered is the app settings page.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        val message = getString(R.string.permission_error_message)
                        showDialog("パーミッション取得エラー", message) { _, _ ->
                            openAppSettings()
                        }
                    }
                }
            }
            2 -> {
                if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val message = getString(R.string.import_confirm_message)
                    // Unlike export, a granted import still asks for confirmation before running,
                    // using the OK-only dialog.
                    showDialog("確認", message) { _, _ ->
                        cloudSyncManager!!.importBackup()
                    }
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        val message = getString(R.string.permission_error_message)
                        showDialog("パーミッション取得エラー", message) { _, _ ->
                            openAppSettings()
                        }
                    }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * A refresh may follow a sign-in change, so the header and menu are updated before the server
     * data version is checked.
     */
    override fun onDataRefreshed() {
        updateUserHeader()
        updateMenuVisibility()
        cloudSyncManager!!.checkServerDataVersion()
    }

    /**
     * Runs on every resume, including the first one after onCreate: it signs in anonymously when
     * no user exists, and otherwise checks the server data version.
     */
    override fun onResume() {
        super.onResume()
        if (FirebaseAuth.getInstance().currentUser == null) {
            cloudSyncManager!!.signInAnonymously()
        } else {
            cloudSyncManager!!.checkServerDataVersion()
        }
    }

    /**
     * Copies id, name and televisionTime into Cour values for the view model. An empty list still
     * clears the screen but leaves the progress dialog up; for example, 0 courses keeps the
     * spinner showing until onUpdateFinished, while 5 courses dismisses it.
     */
    override fun onCoursesLoaded(larCoursList: List<LarCours>) {
        val courses = larCoursList.map {
            Cour(it.id, it.name, it.televisionTime)
        }
        viewModel.setCourses(courses)
        if (larCoursList.isNotEmpty()) {
            dismissProgress()
        }
    }

    /**
     * Reloads courses after an update so the screen shows the new data, and then clears the
     * spinner.
     */
    override fun onUpdateFinished() {
        cloudSyncManager!!.loadCours()
        dismissProgress()
        showToast("アニメ情報の更新が完了しました。")
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun showLoadingDialog() {
        showProgress("データ取得中")
    }

    /**
     * Shows only an OK button; a null listener just closes the dialog.
     */
    override fun showDialog(title: String, message: String, listener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .create()
            .show()
    }

    /**
     * Requests one permission with the caller's code, and the result comes back to
     * onRequestPermissionsResult.
     */
    override fun requestPermission(permission: String, requestCode: Int) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        }
    }

    private fun onSignInResult(result: b_2) {
        val response = result.a()
        // The error detail is logged only when result.a() is non-null; otherwise only the warning
        // is written.
        if (result.b() == RESULT_OK) {
            updateUserHeader()
            updateMenuVisibility()
            showToast("ログインしました")
        } else {
            AppLog.warn(TAG, "Sign-in error or cancel")
            response?.let {
                AppLog.error(TAG, "Sign-in error: ${it.m()}")
            }
        }
    }

    /**
     * Each provider entry other than the Firebase entry writes into the header, so with several
     * linked providers the last one's name and email remain. A null or empty email hides the email
     * line.
     */
    private fun updateUserHeader() {
        if (cloudSyncManager!!.isSignedIn() && !cloudSyncManager!!.isAnonymousUser()) {
            val user = FirebaseAuth.getInstance().currentUser!!
            for (profile: UserInfo in user.providerData) {
                // Skip the Firebase entry; show the linked sign-in provider's profile
                if (profile.providerId == "firebase") {
                    continue
                }
                val userName = profile.displayName
                val email = profile.email
                val headerView = binding.navView.getHeaderView(0)
                headerView.findViewById<TextView>(R.id.user_name_text_view).text = userName
                val emailView = headerView.findViewById<TextView>(R.id.email_text_view)
                if (email.isNullOrEmpty()) {
                    emailView.visibility = View.GONE
                } else {
                    emailView.text = email
                    emailView.visibility = View.VISIBLE
                }
            }
        } else {
            // Signed-out and anonymous users both get the placeholder name, with the email cleared
            // and hidden.
            val headerView = binding.navView.getHeaderView(0)
            headerView.findViewById<TextView>(R.id.user_name_text_view).text = "未ログイン"
            val emailView = headerView.findViewById<TextView>(R.id.email_text_view)
            emailView.text = ""
            emailView.visibility = View.GONE
        }
    }

    private fun updateMenuVisibility() {
        val menu = binding.navView.menu
        val loginItem = menu.findItem(R.id.nav_login)
        val logoutItem = menu.findItem(R.id.nav_logout)
        val saveToServerItem = menu.findItem(R.id.nav_save_to_server)
        val loadFromServerItem = menu.findItem(R.id.nav_load_from_server)
        // Anonymous users count as signed out: login is offered, and server save and load are
        // hidden until a real sign-in.
        if (!cloudSyncManager!!.isSignedIn() || cloudSyncManager!!.isAnonymousUser()) {
            loginItem.isVisible = true
            logoutItem.isVisible = false
            saveToServerItem.isVisible = false
            loadFromServerItem.isVisible = false
        } else {
            loginItem.isVisible = false
            logoutItem.isVisible = true
            saveToServerItem.isVisible = true
            loadFromServerItem.isVisible = true
        }
    }

    /**
     * Opens this app's system details page; it is used for app info and after a permission denial
     * that will not be prompted again.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * Reuses one dialog. It cannot be cancelled, so it stays until dismissProgress is called from
     * onCoursesLoaded or onUpdateFinished.
     */
    private fun showProgress(message: String) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
        }
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setMessage(message)
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    private fun dismissProgress() {
        progressDialog?.dismiss()
    }

    /**
     * Unlike showDialog, this adds a Cancel button that closes the dialog without calling the
     * listener.
     */
    private fun showConfirmDialog(title: String, message: String, listener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    /**
     * Hands the URL to whichever app resolves ACTION_VIEW for it.
     */
    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    companion object {
        private val TAG: String = MainActivity::class.java.simpleName
    }
}
