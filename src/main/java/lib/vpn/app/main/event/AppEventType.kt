/*
 * The values are only distinct tags that subscribers compare with AppEvent.type.
 */
package lib.vpn.app.main.event

/**
 * [AppEvent.type] 的取值
 */
object AppEventType {
    const val ON_VPN_STATUS_CHANGED = 1
    const val ON_VPN_TIME_LEFT_CHANGED = 2
    const val ON_VPN_CONNECTED_INFO_CHANGED = 3
}
