package lib.vpn.app.main.manager

/**
 * One callback for each VPN status; connecting and idle also carry a duration.
 */
interface VpnStatusListener {
    fun onConnecting(duration: Int)
    fun onConnected()
    fun onIdle(duration: Int)
    fun onDisconnected()
}
