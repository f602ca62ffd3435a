/*
 * Keeps at most one loaded interstitial ad in a process-wide object and shows it on request.
 * loadAd starts an asynchronous load, and its callback stores the ad in interstitialAd and
 * attaches a content callback. When the ad is shown, that content callback clears the field and
 * starts the next load, so a fresh ad is fetched in the background. loadAdOnce runs the first load
 * only once per process, and showAd does nothing until a load has succeeded.
 */
package app.anime

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * 全画面広告（インターステシャル）のロードと再生、再読み込み。
 *
 * 条件次第で広告を表示する。
 *
 * @see app.anime.InterstitialAdManager.showAd
 */
internal object InterstitialAdManager {

    private const val INTERSTITIAL_UNIT_ID: String = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    /**
     * Holds the ad waiting to be shown: null before the first successful load, after a failed
     * load, and once the ad has been shown.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Set on the first loadAdOnce call and never reset here, so later calls in the same process
     * return at once.
     */
    private var adRequested = false

    /** 全画面広告のロード。 */
    fun loadAd(context: Context) {
        // The result arrives later in InterstitialLoadCallback, which keeps the context so the ad
        // can be reloaded after it is shown.
        InterstitialAd.load(context, INTERSTITIAL_UNIT_ID,
            AdRequest.Builder().build(), InterstitialLoadCallback(context))
    }

    /** セッション中に一度だけ広告をロードする。 */
    fun loadAdOnce(context: Context) {
        if (adRequested) return
        adRequested = true
        loadAd(context)
    }

    /** [interstitialAd]を表示する。 */
    fun showAd(activity: Activity) {
        // With no ad loaded this is a no-op and does not start a load.
        interstitialAd?.let { ad ->
            ad.show(activity)
        }
    }

    /** 全画面広告の表示。(2分の1の確率) */
    fun showAdRandomly(activity: Activity) {
        // Draws 1 or 2 with equal chance; for example, a draw of 2 skips the ad for this call.
        val random = (1..2).random()
        if (random == 1) {
            showAd(activity)
        }
    }

    /**
     * インターステシャルの広告を読み込むためのコールバッククラス。
     *
     * @param context コンテキスト
     */
    class InterstitialLoadCallback(private val context: Context): InterstitialAdLoadCallback() {
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            // Qualified with the object name because the parameter has the same name as the field.
            InterstitialAdManager.interstitialAd = interstitialAd
            InterstitialAdManager.interstitialAd?.fullScreenContentCallback =
                InterstitialContentCallback(context)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            Log.d("InterstitialAdModel", error.message)
            interstitialAd = null
        }

        /**
         * インターステシャル広告の全画面のコンテントを処理するクラス。
         *
         * @param context コンテキスト
         */
        class InterstitialContentCallback(private val context: Context): FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // nothing
            }

            override fun onAdShowedFullScreenContent() {
                // The field is cleared first so the same ad cannot be shown twice, and the new
                // load fills it again when it completes.
                interstitialAd = null
                loadAd(context)
            }

            override fun onAdDismissedFullScreenContent() {
                // nothing
            }
        }
    }

}
