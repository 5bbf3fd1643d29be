/*
 * One shared holder of VPN status and remaining time. Each setter posts the new value on
 * EventBus's default bus, so every assignment notifies subscribers, even one that leaves the value
 * unchanged. Boost progress is kept in the "app" preferences rather than in memory; startBoost
 * counts it up and isBoostMax judges it.
 */
package lib.vpn.app.main.manager

import com.vpn.logic.core.application.LetsBaseApplication
import lib.vpn.app.main.event.AppEvent
import lib.vpn.app.main.event.AppEventType
import lib.vpn.app.main.event.VpnStatusEvent
import lib.vpn.app.main.event.VpnTimeLeftEvent
import org.greenrobot.eventbus.EventBus

/**
 * 状态：1 空闲，2 已连接，3 连接中，4 已断开
 */
class VpnState(val status: Int, val duration: Int)

/**
 * Holds the state that the VPN tunnel reports and hands each change on through EventBus.
 * The tunnel itself (VpnService and the VPN server) is not part of this project.
 */
class VpnManager {
    var vpnState = VpnState(1, 0)
        set(value) {
            field = value
            EventBus.getDefault().post(VpnStatusEvent(value.status, value.duration))
        }

    /** 剩余时长（秒） */
    var timeLeft = 0L
        set(value) {
            field = value
            EventBus.getDefault().post(VpnTimeLeftEvent(value))
        }

    val isBoostMax: Boolean
        get() = boostStep() > 2

    private fun boostStep() = LetsBaseApplication.prefs.getInt(CURRENT_BOOST_STEP, 0)

    /**
     * @param source where the boost was asked for
     */
    fun startBoost(source: String) {
        // Nothing here caps the step: each call adds one, then posts an event so that listeners
        // read the step again.
        LetsBaseApplication.prefs.edit().putInt(CURRENT_BOOST_STEP, boostStep() + 1).apply()
        EventBus.getDefault().post(AppEvent(AppEventType.ON_VPN_CONNECTED_INFO_CHANGED))
    }

    fun extendVpn() {
        // The += goes through the setter, so every extension posts a VpnTimeLeftEvent; starting
        // from 0, one call gives 3600 seconds.
        timeLeft += EXTEND_SECONDS
    }

    fun disconnect() {
        vpnState = VpnState(4, vpnState.duration)
    }

    companion object {
        const val CURRENT_BOOST_STEP = "CURRENT_BOOST_STEP"
        const val EXTEND_SECONDS = 3600L
        val instance = VpnManager()
    }
}
