/*
 * Shows one banner ad at the bottom of the home screen and picks its ad slot from the VPN state.
 * Construction inflates the layout, keeps the ad view in bannerHolder, subscribes to the default
 * EventBus and loads a banner at once. Later VPN status events reload the banner only when their
 * status differs from the cached vpnStatus. The owner must call release() to free the ad view and
 * end the subscription, and can pass lifecycle pauses on through pauseAds() and resumeAds().
 */
package com.daldalia.up.vpn.free.pages.home.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.daldalia.up.vpn.free.R
import com.vpn.logic.core.ads.BannerAdsView
import lib.vpn.app.main.event.AppEvent
import lib.vpn.app.main.event.AppEventType
import lib.vpn.app.main.event.VpnStatusEvent
import lib.vpn.app.main.manager.VpnManager
import lib.vpn.app.main.config.ConfigManager
import lib.vpn.app.main.ads.model.AdPosition
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 主界面底部 Banner 广告区域
 * 根据 VPN 是否已连接选择加载哪个广告位
 * 通过接收 `ON_VPN_STATUS_CHANGED` 事件在状态变化时重新加载广告
 */
class HomeBannerView : LinearLayout, View.OnClickListener {
    /**
     * Stays null until init assigns it, which is why each use reads it with ?.
     */
    var bannerHolder: BannerHolder? = null
    data class BannerHolder(
        val bannerAdsView: BannerAdsView,
    ) {
        override fun toString(): String = "ChildViews(banner_ads_view=$bannerAdsView)"
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    @SuppressLint("InflateParams")
    fun init(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with a null root drops the layout's own root layout params, so they are set by
        // hand below before the view is added.
        val homeBannerView = layoutInflater.inflate(R.layout.layout_home_banner_thumb, null)
        val bannerAdsView: BannerAdsView  = homeBannerView.findViewById(R.id.banner_ads_view)
        bannerHolder = BannerHolder(bannerAdsView)
        homeBannerView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        addView(homeBannerView)
        // init must run only once per instance, because EventBus throws if the same subscriber is
        // registered twice; the subscription lasts until release().
        EventBus.getDefault().register(this)
        // This first load reads VpnManager's live state, not the vpnStatus cache.
        loadBanner()
    }

    fun release() {
        bannerHolder?.bannerAdsView?.release()
        EventBus.getDefault().unregister(this)
    }

    fun pauseAds() {
        bannerHolder?.bannerAdsView?.pause()
    }

    fun resumeAds() {
        bannerHolder?.bannerAdsView?.resume()
    }

    override fun onClick(v: View?) {
        when(v?.id) {

        }
    }

    /**
     * 处理 VPN 状态变化事件
     */
    var vpnStatus = 4 // 缓存 VPN 当前状态
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AppEvent) {
        when (event.type) {
            AppEventType.ON_VPN_STATUS_CHANGED -> {
                // The cache starts at 4, so a first event with status 4 causes no reload, while a
                // first event with status 2 does; the cast assumes every ON_VPN_STATUS_CHANGED
                // event is a VpnStatusEvent.
                if (this.vpnStatus != (event as VpnStatusEvent).status) {
                    this.vpnStatus = event.status
                    loadBanner()
                }
            }
        }
    }

    /**
     * 根据 VPN 状态加载广告位
     */
    fun loadBanner() {
        // Example: status 2 with an empty linked unit falls through to MAIN_DOWN; if MAIN_DOWN's
        // unit is also empty, or adConfig is null, no loadAd call is made at all.
        val serverConfig = ConfigManager.instance.serverConfig
        // 状态 2 表示 VPN 已连接
        if (VpnManager.instance.vpnState.status == 2 &&
            !serverConfig.adConfig?.getAdUnit(AdPosition.MAIN_DOWN_LINKED).isNullOrEmpty()) {
            // VPN 已连接且已连接广告位的单元 ID 不为空，加载该广告位
            serverConfig.adConfig?.getAdUnit(AdPosition.MAIN_DOWN_LINKED)?.let {
                bannerHolder?.bannerAdsView?.loadAd(
                    AdPosition.MAIN_DOWN_LINKED, it, null, null
                )
            }
        } else {
            // 否则加载普通底部广告位
            if (!serverConfig.adConfig?.getAdUnit(AdPosition.MAIN_DOWN).isNullOrEmpty()) {
                serverConfig.adConfig?.getAdUnit(AdPosition.MAIN_DOWN)?.let {
                    bannerHolder?.bannerAdsView?.loadAd(
                        AdPosition.MAIN_DOWN, it, null, null
                    )
                }
            }
        }
    }
}
