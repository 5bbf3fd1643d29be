// Stand-in for the ad network's banner view: ad services are not part of this project. It shows a
// plain banner naming the position and unit it loaded.
package com.vpn.logic.core.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import lib.vpn.app.main.ads.model.AdPosition

class BannerAdsView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var paused = false
        private set

    fun loadAd(position: AdPosition, adUnitId: String, listener: Any?, extra: Any?) {
        release()
        addView(TextView(context).apply {
            text = "Ad $position: $adUnitId"
            setBackgroundColor(Color.DKGRAY)
            setTextColor(Color.WHITE)
        })
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    fun release() = removeAllViews()
}
