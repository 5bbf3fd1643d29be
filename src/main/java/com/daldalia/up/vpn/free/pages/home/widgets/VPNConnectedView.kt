/*
 * Shows the connected-state panel, with a disconnect action, a boost row and a time-left row, and
 * shows or hides itself as the VPN state changes. Construction inflates the layout, gathers its
 * children into connectedViews and subscribes to the default EventBus. It then syncs visibility,
 * boost and time left from VpnManager before any event arrives. After that, EventBus events drive
 * the same paths: status changes go to statusListener, time-left changes go to updateTimeLeft, and
 * connection-info changes go to updateBoost. Disconnect clicks go to the external listener, while
 * boost and extend clicks call VpnManager directly; onDetach must be called to end the
 * subscription.
 */
package com.daldalia.up.vpn.free.pages.home.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.daldalia.up.vpn.free.R
import com.vpn.logic.core.application.LetsBaseApplication
import lib.vpn.app.main.event.AppEvent
import lib.vpn.app.main.event.AppEventType
import lib.vpn.app.main.event.VpnStatusEvent
import lib.vpn.app.main.event.VpnTimeLeftEvent
import lib.vpn.app.main.manager.VpnManager
import lib.vpn.app.main.manager.VpnStatusListener
import lib.vpn.app.main.config.ConfigManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VPNConnectedView : LinearLayout, View.OnClickListener {
    /**
     * 内部子视图封装类，包含断开、加速和延长时长相关的视图
     */
    data class ConnectedViews(
        val layoutVpnConnected: LinearLayout,
        val btnDisconnectVpn: Button,
        val layoutVpnBoost: LinearLayout,
        val tvVpnBoostStatus: TextView,
        val layoutBoostOperation: RelativeLayout,
        val tvVpnBoostOperation: TextView,
        val layoutVpnExtend: LinearLayout,
        val tvVpnExtendStatus: TextView,
        val layoutExtendOperation: RelativeLayout
    ) {
        override fun toString(): String =
            "ChildViews(layout_vpn_connected=$layoutVpnConnected, btn_disconnect_vpn=$btnDisconnectVpn, " +
                "layout_vpn_boost=$layoutVpnBoost, tv_vpn_boost_status=$tvVpnBoostStatus, " +
                "layout_boost_operation=$layoutBoostOperation, tv_vpn_boost_operation=$tvVpnBoostOperation, " +
                "layout_vpn_extend=$layoutVpnExtend, tv_vpn_extend_status=$tvVpnExtendStatus, " +
                "layout_extend_operation=$layoutExtendOperation)"
    }
    /**
     * Holds the nine inflated children and stays null until init assigns it.
     */
    var connectedViews: ConnectedViews? = null
    /**
     * Only disconnect clicks reach this listener; while it is null, those clicks do nothing.
     */
    var listener: ConnectedViewListener? = null

    /**
     * 暴露“断开VPN”回调接口，供外部实现，处理按钮点击事件
     */
    interface ConnectedViewListener {
        // 处理 VPN 断开事件的回调
        fun onDisconnect()
    }

    /**
     * 内部状态监听器，根据当前 VPN 状态调整整个视图的可见性
     */
    val statusListener = object : VpnStatusListener {
        // The duration arguments are ignored here; only visibility changes.
        override fun onConnecting(duration: Int) {
            visibility = View.VISIBLE
        }

        override fun onConnected() {
            visibility = View.VISIBLE
        }

        override fun onIdle(duration: Int) {
            visibility = View.GONE
        }

        // updateBoost reads VpnManager's state itself and returns at once unless that reports
        // status 2, so this call changes the boost text only if the manager still says connected
        // when the view hides.
        override fun onDisconnected() {
            updateBoost()
            visibility = View.GONE
        }
    }

    /**
     * 空函数（占位）
     */
    fun noOp() {}

    /**
     * 时间格式化（秒 → hh:mm:ss），用于显示 VPN 剩余时长
     */
    fun formatDuration(seconds: Long): String {
        // Example: 3725 gives 01:02:05, while 400000 gives 111 hours, clamped below to 99, so
        // 99:06:40; minutes and seconds keep their true values, and zero or negative input yields
        // all zeros.
        if (seconds <= 0) return "00:00:00"
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val remainingSeconds = seconds % 60
        val safeHours = if (hours > 99) 99L else hours
        return String.format(
            "%02d:%02d:%02d",
            safeHours, minutes, remainingSeconds
        )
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

    /**
     * 构造方法中自动调用 `init()`，初始化 UI 和事件监听器
     */
    @SuppressLint("InflateParams")
    fun init(context: Context) {
        val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A null root discards the layout's root params, so MATCH_PARENT and WRAP_CONTENT are set
        // explicitly before addView.
        val connectedView = layoutInflater.inflate(R.layout.layout_vpn_connected_view_thumb, null)

        connectedViews = ConnectedViews(
            connectedView.findViewById(R.id.layout_vpn_connected),
            connectedView.findViewById(R.id.btn_disconnect_vpn),
            connectedView.findViewById(R.id.layout_vpn_boost),
            connectedView.findViewById(R.id.tv_vpn_boost_status),
            connectedView.findViewById(R.id.layout_boost_operation),
            connectedView.findViewById(R.id.tv_vpn_boost_operation),
            connectedView.findViewById(R.id.layout_vpn_extend),
            connectedView.findViewById(R.id.tv_vpn_extend_status),
            connectedView.findViewById(R.id.layout_extend_operation)
        )
        connectedView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        addView(connectedView)

        // Registered once per construction; calling init a second time would make EventBus throw
        // for a duplicate subscriber.
        EventBus.getDefault().register(this)
        // Initial sync order is visibility first (status 4 also runs updateBoost), then the boost
        // row; both read VpnManager directly instead of waiting for an event.
        updateStatus()
        updateBoost()

        // 设置按钮监听器
        connectedViews?.let { views ->
            views.layoutVpnConnected.setOnClickListener(this)
            views.btnDisconnectVpn.setOnClickListener(this)
            views.layoutVpnBoost.setOnClickListener(this)
            views.layoutBoostOperation.setOnClickListener(this)
            views.layoutVpnExtend.setOnClickListener(this)
            views.layoutExtendOperation.setOnClickListener(this)
        }
        // Seeds the time-left text from VpnManager; later values arrive through
        // ON_VPN_TIME_LEFT_CHANGED events.
        updateTimeLeft(VpnManager.instance.timeLeft)
    }

    /**
     * 取消事件订阅
     */
    fun onDetach() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * 主动更新当前 VPN 状态，调用 statusListener 回调
     */
    fun updateStatus() {
        val vpnState = VpnManager.instance.vpnState
        // Status values outside 1 to 4 match no branch and leave the current visibility unchanged.
        when (vpnState.status) {
            1 -> { // 空闲
                statusListener.onIdle(vpnState.duration)
            }

            3 -> { // 连接中
                statusListener.onConnecting(vpnState.duration)
            }

            2 -> { // 已连接
                statusListener.onConnected()
            }

            4 -> { // 已断开
                statusListener.onDisconnected()
            }
        }
    }

    /**
     * 更新加速状态 UI，当连接成功时显示
     */
    fun updateBoost() {
        val vpnState = VpnManager.instance.vpnState
        // When not connected, the boost row keeps whatever text and visibility it last had.
        if (vpnState.status != 2) return
        val views = connectedViews ?: return
        // At maximum boost, the status text turns positive and the operation button is hidden.
        if (VpnManager.instance.isBoostMax) {
            views.tvVpnBoostStatus.setText(R.string.vpn_boost_speed_max)
            views.tvVpnBoostStatus.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.vpn_status_color_positive
                )
            )
            views.layoutBoostOperation.visibility = View.GONE
        } else {
            // The step comes from the app preferences and defaults to 0; a stored value other than
            // 0, 1 or 2 leaves both texts as they were but still shows the operation button below.
            val step = LetsBaseApplication.prefs.getInt("CURRENT_BOOST_STEP", 0)
            if (step == 0) {
                views.tvVpnBoostStatus.setText(R.string.vpn_boost_speed_slow)
                views.tvVpnBoostStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.vpn_status_color_negative
                    )
                )
                views.tvVpnBoostOperation.setText(R.string.button_boost_now)
            } else if (step == 1 || step == 2) {
                views.tvVpnBoostStatus.setText(if (step == 1) R.string.vpn_boost_speed_step_1 else R.string.vpn_boost_speed_step_2)
                views.tvVpnBoostStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.vpn_status_color_negative
                    )
                )
                views.tvVpnBoostOperation.setText(if (step == 1) R.string.button_boost_continue_1 else R.string.button_boost_continue_2)
            }

            views.layoutBoostOperation.visibility = View.VISIBLE
        }
    }

    /**
     * 更新“连接剩余时间”UI 及提示
     */
    fun updateTimeLeft(timeLeft: Long) {
        connectedViews?.let { views ->
            views.tvVpnExtendStatus.text = String.format(
                context.getString(R.string.vpn_status_time_left),
                formatDuration(timeLeft)
            )
        }
        val boostConfig = ConfigManager.instance.serverConfig.boostConfig
        // A null boostConfig makes the limit 0, so any positive time shows the positive color;
        // with a threshold of 600, a value of 600 is negative and 601 is positive, since the test
        // is strictly greater.
        if (timeLeft > (boostConfig?.threshold ?: 0)) {
            connectedViews?.tvVpnExtendStatus?.setTextColor(
                ContextCompat.getColor(context, R.color.vpn_status_color_positive)
            )
        } else {
            connectedViews?.tvVpnExtendStatus?.setTextColor(
                ContextCompat.getColor(context, R.color.vpn_status_color_negative)
            )
        }
    }
    override fun onClick(v: View?) {
        when (v?.id) {
            // Tapping the whole connected row acts the same as the disconnect button; the
            // disconnect itself is left to the listener.
            R.id.layout_vpn_connected, R.id.btn_disconnect_vpn -> {
                listener?.onDisconnect()
            }

            R.id.layout_vpn_boost, R.id.layout_boost_operation -> {
                // 用户点击手动加速 → 调用 startBoost()，并根据 isBoostMax 判断是否可加速
                if (VpnManager.instance.isBoostMax) return
                // Clicks at maximum boost return early; otherwise VpnManager starts a boost with
                // the source from the application component, and this click does not refresh the
                // boost row itself.
                VpnManager.instance.startBoost(LetsBaseApplication.instance.component.boostSource)
            }

            // Extending is handed to VpnManager; this click does not update the time-left text,
            // which changes when a time-left event arrives.
            R.id.layout_vpn_extend, R.id.layout_extend_operation -> {
                // 用户点击延长连接时长 → 调用 extendVpn()
                VpnManager.instance.extendVpn()
            }
        }
    }

    /**
     * 处理 VPN 状态变化事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AppEvent) {
        // Mirrors updateStatus but takes the status and duration from the event instead of
        // querying VpnManager; main-thread delivery keeps these view changes on the UI thread.
        when (event.type) {
            AppEventType.ON_VPN_STATUS_CHANGED -> {
                // The casts assume each event type comes with its matching event class; a mismatch
                // would throw ClassCastException.
                when ((event as VpnStatusEvent).status) {
                    1 -> { // 空闲
                        statusListener.onIdle(event.duration)
                    }

                    3 -> { // 连接中
                        statusListener.onConnecting(event.duration)
                    }

                    2 -> { // 已连接
                        statusListener.onConnected()
                    }

                    4 -> { // 已断开
                        statusListener.onDisconnected()
                    }
                }
            }

            AppEventType.ON_VPN_TIME_LEFT_CHANGED -> { // 更新 VPN 剩余时长
                updateTimeLeft((event as VpnTimeLeftEvent).timeLeft)
            }

            AppEventType.ON_VPN_CONNECTED_INFO_CHANGED -> { // 更新 VPN 连接信息（如加速状态等）
                // Only refreshes the boost row, and updateBoost ignores this event unless
                // VpnManager reports status 2.
                updateBoost()
            }
        }
    }

    /**
     * 设置监听器，处理“断开VPN”按钮
     */
    fun setOnVPNConnectedViewListener(onVPNConnectedViewListener: ConnectedViewListener) {
        // Replaces any earlier listener; only one is kept.
        listener = onVPNConnectedViewListener
    }
}
