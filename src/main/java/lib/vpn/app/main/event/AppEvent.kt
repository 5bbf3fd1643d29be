/*
 * Events that VpnManager posts for status with duration and for time left, plus a bare AppEvent
 * when connected info changes.
 */
package lib.vpn.app.main.event

/**
 * App-wide event posted on EventBus's default bus; subscribers tell events apart by [type].
 */
open class AppEvent(val type: Int)

class VpnStatusEvent(val status: Int, val duration: Int) : AppEvent(AppEventType.ON_VPN_STATUS_CHANGED)

class VpnTimeLeftEvent(val timeLeft: Long) : AppEvent(AppEventType.ON_VPN_TIME_LEFT_CHANGED)
