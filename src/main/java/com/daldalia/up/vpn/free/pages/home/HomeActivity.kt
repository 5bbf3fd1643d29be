/*
 * Shows the home screen from activity_home: a VPN panel and a banner view. The activity passes its
 * lifecycle on to the banner's ads. It sends the panel's disconnect request to the shared
 * VpnManager, which records status 4 and posts it on EventBus.
 */
package com.daldalia.up.vpn.free.pages.home

import android.app.Activity
import android.os.Bundle
import com.daldalia.up.vpn.free.R
import com.daldalia.up.vpn.free.pages.home.widgets.HomeBannerView
import com.daldalia.up.vpn.free.pages.home.widgets.VPNConnectedView
import lib.vpn.app.main.manager.VpnManager

/**
 * 主界面：VPN 连接面板与底部 Banner 广告
 */
class HomeActivity : Activity() {
    lateinit var vpnConnectedView: VPNConnectedView
    lateinit var homeBannerView: HomeBannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        vpnConnectedView = findViewById(R.id.vpn_connected_view)
        homeBannerView = findViewById(R.id.home_banner_view)
        vpnConnectedView.setOnVPNConnectedViewListener(object : VPNConnectedView.ConnectedViewListener {
            override fun onDisconnect() = VpnManager.instance.disconnect()
        })
    }

    override fun onResume() {
        super.onResume()
        // Ads resume only after the superclass resume, and pause before the superclass pause, so
        // the banner never runs while the page is paused.
        homeBannerView.resumeAds()
    }

    override fun onPause() {
        homeBannerView.pauseAds()
        super.onPause()
    }

    override fun onDestroy() {
        homeBannerView.release()
        // After onDetach the panel stops following status changes, as detachedPanelIgnoresStatus
        // checks, so a destroyed page is not updated.
        vpnConnectedView.onDetach()
        super.onDestroy()
    }
}
