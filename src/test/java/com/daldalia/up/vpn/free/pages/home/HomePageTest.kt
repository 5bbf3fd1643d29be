/*
 * Robolectric tests that build HomeActivity and drive it only through the shared VpnManager,
 * EventBus and preferences, then read the banner text and panel views. VpnManager and
 * ConfigManager outlive each test, so tearDown destroys the activity and restores status, time
 * left and the shipped config. Banner text is read from the first child TextView, "Ad <position>:
 * <unit>".
 */
package com.daldalia.up.vpn.free.pages.home

import android.view.View
import android.widget.TextView
import com.daldalia.up.vpn.free.R
import com.daldalia.up.vpn.free.pages.home.widgets.HomeBannerView
import com.vpn.logic.core.application.LetsBaseApplication
import lib.vpn.app.main.ads.model.AdPosition
import lib.vpn.app.main.config.ConfigManager
import lib.vpn.app.main.event.AppEvent
import lib.vpn.app.main.event.AppEventType
import lib.vpn.app.main.manager.VpnManager
import lib.vpn.app.main.manager.VpnState
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowView

@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    private val app = LetsBaseApplication.instance
    private val vpn = VpnManager.instance
    /**
     * Captured before any test changes it, so tearDown can put the config parsed from assets back.
     */
    private val shippedConfig = ConfigManager.instance.serverConfig
    private val positive = app.getColor(R.color.vpn_status_color_positive)
    private val negative = app.getColor(R.color.vpn_status_color_negative)
    private lateinit var controller: ActivityController<HomeActivity>

    /**
     * The status is set before setup() so the views read it on creation; setup() runs create,
     * start, postCreate, resume and visible.
     */
    private fun open(status: Int = 1): HomeActivity {
        vpn.vpnState = VpnState(status, 0)
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        return controller.get()
    }

    /**
     * Returns null when the banner has no child, for example after release; the !! fails the test
     * if bannerHolder was never set.
     */
    private fun ad(banner: HomeBannerView) =
        (banner.bannerHolder!!.bannerAdsView.getChildAt(0) as TextView?)?.text?.toString()

    /**
     * Writes the step straight into the preferences that VpnManager reads, skipping startBoost, so
     * no event is posted and callers post one themselves.
     */
    private fun boostStep(step: Int) =
        LetsBaseApplication.prefs.edit().putInt(VpnManager.CURRENT_BOOST_STEP, step).commit()

    @After
    fun tearDown() {
        // Destroying also runs HomeActivity.onDestroy, which releases the banner and detaches the
        // panel before the shared state is reset below.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        vpn.vpnState = VpnState(1, 0)
        vpn.timeLeft = 0
        ConfigManager.instance.serverConfig = shippedConfig
    }

    @Test
    fun bannerLoadsMainDownThenLinkedWhileConnected() {
        val page = open()
        println(ShadowView.innerText(page.window.decorView))
        assertEquals("Ad MAIN_DOWN: main-down-unit", ad(page.homeBannerView))
        // A banner built after the switch to status 2 must load the linked slot straight away,
        // which shows it reads the current status when created.
        vpn.vpnState = VpnState(2, 0)
        val banner = HomeBannerView(app)
        assertEquals("Ad MAIN_DOWN_LINKED: main-down-linked-unit", ad(banner))
        banner.release()
    }

    @Test
    fun onlyChangedStatusReloadsBanner() {
        val banner = open().homeBannerView
        vpn.vpnState = VpnState(2, 0)
        assertEquals("Ad MAIN_DOWN_LINKED: main-down-linked-unit", ad(banner))
        // Clearing the ad by hand lets the next check tell whether a reload happened: only the
        // duration changes, so nothing should load.
        banner.bannerHolder!!.bannerAdsView.release()
        vpn.vpnState = VpnState(2, 5)
        assertNull(ad(banner))
    }

    @Test
    fun bannerPausesResumesAndReleases() {
        val banner = open().homeBannerView
        val ads = banner.bannerHolder!!.bannerAdsView
        controller.pause()
        assertTrue(ads.paused)
        controller.resume()
        assertFalse(ads.paused)
        // After release, a later status change must not load an ad again.
        banner.release()
        vpn.vpnState = VpnState(2, 0)
        assertNull(ad(banner))
    }

    @Test
    fun panelShownWhileConnectingOrConnected() {
        val panel = open().vpnConnectedView
        assertEquals(View.GONE, panel.visibility)
        // Each status is checked in turn: connecting (3) and connected (2) show the panel, while
        // disconnected (4) and idle (1) hide it.
        for ((status, shown) in listOf(3 to View.VISIBLE, 4 to View.GONE, 2 to View.VISIBLE, 1 to View.GONE)) {
            vpn.vpnState = VpnState(status, 0)
            assertEquals(shown, panel.visibility)
        }
    }

    @Test
    fun boostShowsStepsAndMax() {
        // Opening at status 2 is what the test relies on for connectedViews to be filled in.
        val views = open(2).vpnConnectedView.connectedViews!!
        val texts = listOf(
            R.string.vpn_boost_speed_slow to R.string.button_boost_now,
            R.string.vpn_boost_speed_step_1 to R.string.button_boost_continue_1,
            R.string.vpn_boost_speed_step_2 to R.string.button_boost_continue_2,
        )
        // Steps 0 to 2 each show their own speed and button text, in the negative colour, with the
        // boost button visible.
        for ((step, text) in texts.withIndex()) {
            boostStep(step)
            EventBus.getDefault().post(AppEvent(AppEventType.ON_VPN_CONNECTED_INFO_CHANGED))
            assertEquals(app.getString(text.first), views.tvVpnBoostStatus.text)
            assertEquals(app.getString(text.second), views.tvVpnBoostOperation.text)
            assertEquals(negative, views.tvVpnBoostStatus.currentTextColor)
            assertEquals(View.VISIBLE, views.layoutBoostOperation.visibility)
        }
        // Step 3 makes isBoostMax true, so the text shows max in the positive colour and the
        // operation row is hidden.
        boostStep(3)
        EventBus.getDefault().post(AppEvent(AppEventType.ON_VPN_CONNECTED_INFO_CHANGED))
        assertEquals(app.getString(R.string.vpn_boost_speed_max), views.tvVpnBoostStatus.text)
        assertEquals(positive, views.tvVpnBoostStatus.currentTextColor)
        assertEquals(View.GONE, views.layoutBoostOperation.visibility)
    }

    @Test
    fun boostTapMovesStepUntilMax() {
        val views = open(2).vpnConnectedView.connectedViews!!
        views.layoutVpnBoost.performClick()
        assertEquals(app.getString(R.string.vpn_boost_speed_step_1), views.tvVpnBoostStatus.text)
        views.layoutBoostOperation.performClick()
        views.layoutBoostOperation.performClick()
        assertEquals(app.getString(R.string.vpn_boost_speed_max), views.tvVpnBoostStatus.text)
        // A tap at max must leave the stored step at 3.
        views.layoutVpnBoost.performClick()
        assertEquals(3, LetsBaseApplication.prefs.getInt(VpnManager.CURRENT_BOOST_STEP, 0))
    }

    @Test
    fun timeLeftColourAroundThreshold() {
        // Set before open so the panel shows it on creation; 301 seconds is 00:05:01.
        vpn.timeLeft = 301
        val status = open().vpnConnectedView.connectedViews!!.tvVpnExtendStatus
        assertEquals("Time left 00:05:01", status.text)
        assertEquals(positive, status.currentTextColor)
        // 301 is positive and 300 negative, so with the shipped config the colour turns at 300 and
        // below.
        vpn.timeLeft = 300
        assertEquals("Time left 00:05:00", status.text)
        assertEquals(negative, status.currentTextColor)
    }

    @Test
    fun extendTapAddsTime() {
        val views = open(2).vpnConnectedView.connectedViews!!
        // Time left is 0 after tearDown, so each tap adds 3600 seconds: 01:00:00, then 02:00:00.
        views.layoutVpnExtend.performClick()
        assertEquals("Time left 01:00:00", views.tvVpnExtendStatus.text)
        views.layoutExtendOperation.performClick()
        assertEquals("Time left 02:00:00", views.tvVpnExtendStatus.text)
    }

    @Test
    fun disconnectTapHidesPanelAndReloadsBanner() {
        val page = open()
        vpn.vpnState = VpnState(2, 0)
        val views = page.vpnConnectedView.connectedViews!!
        // Disconnect sets status 4, which hides the panel and reloads the MAIN_DOWN banner.
        views.btnDisconnectVpn.performClick()
        assertEquals(View.GONE, page.vpnConnectedView.visibility)
        assertEquals("Ad MAIN_DOWN: main-down-unit", ad(page.homeBannerView))
        // Reconnect to check the second route: tapping the connected row must also disconnect.
        vpn.vpnState = VpnState(2, 0)
        views.layoutVpnConnected.performClick()
        assertEquals(4, vpn.vpnState.status)
    }

    @Test
    fun detachedPanelIgnoresStatus() {
        val panel = open().vpnConnectedView
        panel.onDetach()
        vpn.vpnState = VpnState(2, 0)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun formatDurationFloorsAndCapsHours() {
        val panel = open().vpnConnectedView
        // Negative input floors to zero; 400000 seconds is 111 h 6 m 40 s, so the hours cap at 99
        // while minutes and seconds still come from the full value.
        assertEquals("00:00:00", panel.formatDuration(0))
        assertEquals("00:00:00", panel.formatDuration(-5))
        assertEquals("99:06:40", panel.formatDuration(400000))
    }

    @Test
    fun missingSettingsLoadNothingAndThresholdIsZero() {
        // Only the linked unit is set, so MAIN_DOWN has no unit and the boost section is absent.
        val config = ConfigManager.parse("""{"adConfig": {"MAIN_DOWN_LINKED": "linked"}}""")
        assertNull(config.adConfig!!.getAdUnit(AdPosition.MAIN_DOWN))
        assertNull(config.boostConfig)
        ConfigManager.instance.serverConfig = config
        vpn.timeLeft = 1
        val page = open()
        // With no MAIN_DOWN unit, the banner of a page that is not connected stays empty.
        assertNull(ad(page.homeBannerView))
        val status = page.vpnConnectedView.connectedViews!!.tvVpnExtendStatus
        // Without boostConfig the threshold counts as 0: one second left is positive, and 0 is
        // negative.
        assertEquals(positive, status.currentTextColor)
        vpn.timeLeft = 0
        assertEquals(negative, status.currentTextColor)
    }
}
