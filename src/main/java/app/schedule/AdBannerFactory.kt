/*
 * Builds a medium-rectangle banner ad view for the given context and starts loading its ad as soon
 * as the view is created.
 */
package app.schedule

import android.content.Context

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

internal object AdBannerFactory: (Context) -> AdView {
  override fun invoke(context: Context): AdView {
    return AdView(context).apply {
      adSize = AdSize.MEDIUM_RECTANGLE
      adUnitId = "ca-app-pub-0000000000000000/0000000000"
      loadAd(AdRequest.Builder().build())
    }
  }
}
