/*
 * The main screen of a VPN client: a horizontal server carousel, a connect button, live speeds, a
 * free-time countdown and banner ads. Taps go through requestConnect, which either asks about
 * disconnecting or runs startConnectFlow; that may need system VPN consent (requestVpnPermission)
 * before onActivityResult reaches startConnection. State changes arrive through onMessageEvent and
 * pass through handleStateUpdate, which caches the state, redraws via updateConnectionUi and
 * decides what follows a new connection. Ad callbacks (onAdEvent) and delayed messages
 * (onHandleMessage) read and clear shared flags such as connectRequested, linkAdShown and
 * linkPending, so the order in which these callbacks arrive decides which screen opens next.
 */
package com

import android.animation.AnimatorSet
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.gulman.bean.VpnServerBean
import com.gulman.shadowsocks.bg.VpnState
import com.ultra.base.BaseVpnActivity

import corall.base.app.CommonAdapter

import github.hellocsl.layoutmanager.gallery.GalleryLayoutManager

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.text.DecimalFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import ul.v.AdPlace
import ul.v.Analytics
import ul.v.CachedAdScene
import ul.v.ConnectingDialog
import ul.v.DisconnectDialog
import ul.v.FlagUtils
import ul.v.PromptDialog
import ul.v.RewardAdScene
import ul.v.StartupHelper
import ul.v.TimeFormatter
import ul.v.UnlockServerDialog

import ultra.core.CorTaskSign
import ultra.core.DataCallback
import ultra.core.MessageEvent

import ultra.disco.unk.door.R

/**
 * Of the implemented callbacks, only clicks and switch changes do work here; the drawer and data
 * callbacks have empty bodies.
 */
class MainActivity : BaseVpnActivity(),
    DrawerLayout.DrawerListener, View.OnClickListener, DataCallback<Any>, CompoundButton.OnCheckedChangeListener {

    // Time of the last accepted connect tap, used to ignore rapid repeated taps
    private var lastClickTime = 0L
    /**
     * Set in onPause and cleared in onResume. While it is true, updateSpeedAndTime hides the time
     * label and returns before posting its next one-second tick, so the countdown loop stops until
     * something calls that method again.
     */
    private var paused = false
    /**
     * Set once the connected interstitial has loaded. The 20-second wait message only opens
     * LinkActivity while this is still false, so that screen is not opened by both paths.
     */
    private var linkAdShown = false
    /**
     * See requestVpnPermission for when this is set and cleared.
     */
    private var vpnPermissionPending = false
    /**
     * Set after the 20-second wait opens LinkActivity. It is cleared by any interstitial load and
     * by a CONNECTED ad that fails everywhere.
     */
    private var linkPending = false

    /**
     * Must be assigned in initView before setupServerList runs, because that method installs the
     * selection listener on it. A list-loaded event arriving earlier would hit an uninitialised
     * property.
     */
    private lateinit var galleryLayoutManager: GalleryLayoutManager
    /**
     * The server centred in the carousel. VIP servers are only held here and reach the VPN manager
     * in startConnectFlow or on a reward event. While it is non-null, refreshServerInfo shows it
     * instead of the manager's current server.
     */
    private var selectedServer: VpnServerBean? = null
    /**
     * Set by startConnection. It gates the ad or LinkActivity step in the Connected branch, so a
     * connection this screen did not start shows neither. Only the non-VIP fallback branch clears
     * it.
     */
    private var connectRequested = false
    /**
     * Built lazily by showConnectingDialog and reused. It is set to null once the connected UI is
     * drawn, so the next attempt builds a fresh dialog.
     */
    private var connectingDialog: ConnectingDialog? = null
    /**
     * One-shot flag. After suppressNextSwitch, the next onCheckedChanged is swallowed and the flag
     * resets, so that change neither connects nor opens the disconnect dialog.
     */
    private var suppressSwitchEvent = false
    /**
     * Limits PromptDialog to one showing until resetPromptShown clears this.
     */
    private var promptShown = false
    /**
     * The running add-time pulse. It is cancelled at the start of every updateConnectionUi call
     * and in onDestroy, so at most one infinite pulse runs.
     */
    private var pulseAnimation: AnimatorSet? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun usesEventBus(): Boolean {
        return true
    }

    /**
     * Order matters here: the layout manager is attached before setupServerList installs its
     * listener, and pickDefaultServer then fills the header. handleStateUpdate is fed the
     * manager's current state, so a VPN that is already running is drawn correctly when the screen
     * opens.
     */
    @SuppressLint("CutPasteId")
    override fun initView() {
        Analytics.get(app).logEvent("enter_main")

        findViewById<View>(R.id.iv_menu).setOnClickListener(this)

        galleryLayoutManager = GalleryLayoutManager(RecyclerView.HORIZONTAL)
        // Items shrink with their distance from the centre. Fraction 0 gives scale 1, fraction 0.5
        // gives 1 - 0.15 = 0.85, and fraction ±1 gives 0.7. The centred pivot makes them shrink in
        // place.
        galleryLayoutManager.setItemTransformer { _, view, fraction ->
            view.pivotX = view.width / 2f
            view.pivotY = view.height / 2f
            val scale = 1 - abs(fraction) * 0.3f
            view.scaleX = scale
            view.scaleY = scale
        }
        galleryLayoutManager.attach(findViewById(R.id.rv_server), 2)
        setupServerList()
        pickDefaultServer()

        // VIP users never load the idle banner.
        if (!app.isVipUser()) {
            AdPlace.MAIN_BANNER.loadAd()
        }
        handleStateUpdate(app.vpnManager.state)
        // Both add-time views share the same handler.
        findViewById<View>(R.id.tv_add_time).setOnClickListener {
            requestAddTime()
        }
        findViewById<View>(R.id.tv_add_time_watch).setOnClickListener {
            requestAddTime()
        }
        findViewById<View>(R.id.iv_btn_connection).setOnClickListener(this)
        findViewById<View>(R.id.iv_menu).setOnClickListener(this)

        StartupHelper(this, app.rocketSharedPref).start(null)

        findViewById<TextView>(R.id.tv_boost).setOnClickListener { openBoost() }
        findViewById<TextView>(R.id.tv_speed_test).setOnClickListener { openSpeedTest() }
    }

    fun resetPromptShown() {
        promptShown = false
    }

    /**
     * Does nothing unless connected. The button stays disabled until the ADD_TIME_2 interstitial
     * closes (which starts the countdown) or fails everywhere (which re-enables it).
     */
    fun requestAddTime() {
        if (state == VpnState.Connected) {
            AdPlace.ADD_TIME_2.loadAd()
            findViewById<TextView>(R.id.tv_add_time).isEnabled = false
        }
    }

    /**
     * When not connected, this starts the connect flow instead of opening the boost screen, so the
     * user has to tap again once connected. The same activity serves the speed test, told apart by
     * ACTION 0 here and 1 in openSpeedTest.
     */
    fun openBoost() {
        if (state != VpnState.Connected) {
            requestConnect()
            return
        }
        val intent = Intent(this, SpeedBoostActivity::class.java)
        intent.putExtra("ACTION", 0)
        startActivity(intent)
    }

    /**
     * The interval in seconds comes from the scene's extra string, and toInt throws if it is not a
     * number. intervalRange emits 0 through interval once a second, starting at once. With
     * interval 5, the label reads 5 s, 4 s … 1 s, and at value 5 it turns back into an enabled
     * Add.
     */
    fun startAddTimeCountdown() {
        val interval = AdPlace.FUNCTION_ADD_TIME_INTERVAL.scene.hmAdUnionPlace.extra.toInt()
        Observable.intervalRange(0, interval + 1L, 0, 1, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onNext(value: Long) {
                    // The Disposable given to onSubscribe is not kept, so ticks can still arrive
                    // while the activity is finishing. Views are not touched then.
                    if (isFinishing) return
                    // The last tick (value == interval) is the one that restores the button.
                    if (value >= interval) {
                        findViewById<TextView>(R.id.tv_add_time).text = "Add"
                        findViewById<TextView>(R.id.tv_add_time).isEnabled = true
                    } else {
                        findViewById<TextView>(R.id.tv_add_time).text = "${interval - value} s"
                    }
                }

                // Errors and completion are ignored. Completion comes right after the final tick
                // has already re-enabled the button.
                override fun onSubscribe(d: Disposable) {}
                override fun onError(e: Throwable) {}
                override fun onComplete() {}
            })
    }

    /**
     * The last state handed to handleStateUpdate, starting at Idle. requestConnect, openBoost,
     * requestAddTime, onResume and the unlock-dismiss event read it, while stopConnection checks
     * the manager's own state instead.
     */
    private var state: VpnState = VpnState.Idle

    /**
     * When the DISCONNECTED ad is ready, stopping is deferred: closing that interstitial opens
     * LinkActivity and then stops. Otherwise the VPN stops at once.
     */
    fun autoDisconnect() {
        if (app.isVpnConnected()) {
            val disconnectedAd = AdPlace.DISCONNECTED
            if (disconnectedAd.isReady()) {
                disconnectedAd.show()
            } else {
                stopConnection()
            }
        }
    }

    /**
     * The last server flagged isDefault wins. With none flagged, an empty VpnServerBean is
     * selected. refreshServerInfo still prefers selectedServer when one is set.
     */
    fun pickDefaultServer() {
        var defaultServer = VpnServerBean()
        for (vpnServer in UltraApp.instance.vpnCache.allVpnServerList) {
            if (vpnServer.isDefault) {
                defaultServer = vpnServer
            }
        }
        app.vpnManager.selectServer(defaultServer)
        refreshServerInfo()
    }

    /**
     * Binary thresholds with one forced decimal, using the default locale's separator. For
     * example, 1536 gives 1536/1024 = 1.5, so "1.5KB"; 1048576 gives "1.0MB"; 512 gives "512B";
     * zero or negative gives "0B".
     */
    fun formatBytes(bytes: Long): String {
        val buffer = StringBuffer()
        val format = DecimalFormat("###.0")
        when {
            bytes >= 1024 * 1024 * 1024 -> {
                buffer.append(format.format(bytes / (1024.0 * 1024 * 1024)))
                buffer.append("GB")
            }
            bytes >= 1024 * 1024 -> {
                buffer.append(format.format(bytes / (1024.0 * 1024)))
                buffer.append("MB")
            }
            bytes >= 1024 -> {
                buffer.append(format.format(bytes / 1024.0))
                buffer.append("KB")
            }
            bytes < 1024 -> if (bytes <= 0) {
                buffer.append("0B")
            } else {
                buffer.append(bytes.toInt())
                buffer.append("B")
            }
        }
        return buffer.toString()
    }

    /**
     * X swells to 1.2 while Y only reaches 1.03, then both return, over a 1300 ms cycle that
     * repeats forever. The caller owns the returned set and must cancel it, which pulseAnimation
     * handling does.
     */
    fun startPulseAnimation(view: View): AnimatorSet {
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.2f, 1.0f)
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.03f, 1.0f)
        scaleX.repeatCount = ValueAnimator.INFINITE
        scaleY.repeatCount = ValueAnimator.INFINITE
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleX, scaleY)
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.duration = 1300
        animatorSet.start()
        return animatorSet
    }

    fun dismissConnectingDialog() {
        connectingDialog?.dismiss()
    }

    /**
     * Returns without an adapter or listener while the cache is empty, and runs again on
     * list-loaded or fetch_vpn completion, replacing the adapter. The selection listener indexes
     * the same cached list by position, so that list must not change without rerunning this.
     */
    fun setupServerList() {
        val ultraApp = UltraApp.instance
        if (ultraApp.vpnCache.allVpnServerList.isEmpty()) return
        val rv = findViewById<RecyclerView>(R.id.rv_server)
        val list = ultraApp.vpnCache.allVpnServerList
        rv.adapter = CommonAdapter(
            R.layout.item_server,
            list
        ) { vh: CommonAdapter.CommonVH, server: VpnServerBean, _ ->
            vh.getView(R.id.root).setOnClickListener {
                if (state == VpnState.Connected) {
                    DisconnectDialog(this@MainActivity).show()
                } else {
                    requestConnect()
                }
            }
            (vh.getView(R.id.iv_country) as ImageView).setImageResource(
                FlagUtils.getFlagRes(server.countryCode)
            )
            vh.getView(R.id.iv_upgrade)
                .setVisibility(if (server.isVip) View.VISIBLE else View.GONE)
            (vh.getView(R.id.tv_name) as TextView).text = server.name
            (vh.getView(R.id.iv_check) as ImageView).setImageResource(
                if (server.id == app.vpnManager.currentServer.id)
                    R.drawable.ic_server_check
                else
                    R.drawable.shape_server_check_normal
            )
        }
        // Non-VIP picks go straight to the manager. VIP picks wait in selectedServer until
        // startConnectFlow or a reward applies them.
        galleryLayoutManager.setOnItemSelectedListener { _, _, position ->
            selectedServer = UltraApp.instance.vpnCache.allVpnServerList[position]
            if (!selectedServer!!.isVip) {
                app.vpnManager.selectServer(
                    selectedServer!!
                )
            }
            refreshServerInfo()
        }
    }

    /**
     * The single path from a user connect request to the permission check.
     */
    fun onUserTap() {
        Analytics.get(app).logEvent("USER_TAP")
        requestVpnPermission()
    }

    /**
     * Only the task tagged fetch_vpn rebuilds the carousel.
     */
    override fun onTaskFinished(corTaskSign: CorTaskSign) {
        if (corTaskSign.tag() == "fetch_vpn") {
            setupServerList()
            pickDefaultServer()
        }
    }

    /**
     * Loads the placements used after connecting or on the way out: the online banner, exit,
     * disconnected and disconnect-ask. The exit ad is only loaded when it is not already loaded.
     */
    fun onConnectedState() {
        AdPlace.MAIN_BANNER_ONLINE.loadAd()

        val exitAd = AdPlace.EXIT_APP.scene as CachedAdScene
        if (!exitAd.isLoaded()) {
            exitAd.load(false)
        }

        AdPlace.DISCONNECTED.scene.load(false)
        AdPlace.DISCONNECT_ASK.scene.load(false)
    }

    /**
     * VpnService.prepare returns an Intent while consent is still needed and null once it has been
     * granted. In the null case onActivityResult is called directly with RESULT_OK, so both routes
     * reach startConnection through request code 1.
     */
    fun requestVpnPermission() {
        val intent = VpnService.prepare(this@MainActivity)
        if (intent != null) {
            // This is set before the consent screen opens, so onResume skips its work when that
            // screen closes. It is cleared by a Connected state or a cancelled consent.
            vpnPermissionPending = true
            startActivityForResult(intent, 1)
        } else {
            onActivityResult(1, Activity.RESULT_OK, null)
        }
    }

    /**
     * Self-scheduling: while connected, non-VIP and with time left, this posts
     * msg_app_vpn_count_down one second later, and that handler calls this again, giving a
     * per-second refresh. When the time has run out, the label keeps its last text.
     */
    fun updateSpeedAndTime() {
        if (paused) {
            findViewById<TextView>(R.id.tv_time).visibility = View.GONE
            return
        }
        if (app.isVpnConnected()) {
            findViewById<TextView>(R.id.tv_speed_download).text =
                formatBytes(app.vpnManager.downloadSpeed) + " /s"
            findViewById<TextView>(R.id.tv_speed_up).text =
                formatBytes(app.vpnManager.uploadSpeed) + " /s"
            findViewById<TextView>(R.id.tv_speed_download).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_speed_up).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_speed_download).visibility = View.GONE
            findViewById<TextView>(R.id.tv_speed_up).visibility = View.GONE
        }
        if (!app.isVipUser()) {
            // Milliseconds left. For example, an expiry 90,000 ms ahead passes 90000 to
            // TimeFormatter.
            val leftTime = app.rocketSharedPref.getExpireTime() - System.currentTimeMillis()
            if (!app.vpnManager.currentServer.isVip) {
                if (leftTime > 0) {
                    findViewById<TextView>(R.id.tv_time).text ="Last time ${TimeFormatter.format(leftTime)}."
                    if (app.isVpnConnected()) {
                        // Dropping any pending tick before posting keeps a single pending tick
                        // when this is called from several places.
                        removeMessage(R.id.msg_app_vpn_count_down)
                        sendMessageDelayed(1000, R.id.msg_app_vpn_count_down)
                    }
                }
            } else if (leftTime > 0) {
                findViewById<TextView>(R.id.tv_time).text =
                     "Last time ${TimeFormatter.format(leftTime)}."
                if (app.isVpnConnected()) {
                    sendMessageDelayed(1000, R.id.msg_app_vpn_count_down)
                }
            }
        }
    }

    /**
     * VIP users never see PromptDialog. Others see it once until resetPromptShown.
     */
    override fun onReady() {
        super.onReady()
        if (isVipUser()) return
        if (!promptShown) {
            promptShown = true
            PromptDialog(this).show()
        }
    }

    fun suppressNextSwitch() {
        suppressSwitchEvent = true
    }

    /**
     * connectRequested is set before startVpn so the Connected state that follows knows this
     * screen asked for it. Exceptions are printed and swallowed, leaving the flag set.
     */
    fun startConnection() {
        try {
            connectRequested = true
            app.vpnManager.startVpn()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Checks the manager's live state rather than the cached state field. Failures are printed and
     * swallowed.
     */
    fun stopConnection() {
        if (app.vpnManager.state.canStop) {
            try {
                app.vpnManager.stopVpn()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Codes as drawn: 0 connected, 1 idle, 2 connecting, 3 disconnecting. The pulse is cancelled
     * first, so only code 0 restarts it; any other code only stops it.
     */
    fun updateConnectionUi(state: Int) {
        pulseAnimation?.cancel()
        when (state) {
            0 -> {
                findViewById<LottieAnimationView>(R.id.lav_connecting).visibility = View.GONE
                findViewById<TextView>(R.id.tv_connection_state).text =
                    "Connected".uppercase(
                        Locale.ROOT
                    )
                findViewById<LottieAnimationView>(R.id.lav_connecting).cancelAnimation()
                findViewById<AppCompatImageView>(R.id.iv_btn_connection)
                    .setImageResource(R.drawable.bg_connection_ed)
                if (!app.isVipUser()) {
                    findViewById<LinearLayout>(R.id.layout_add_time).visibility = View.VISIBLE
                    pulseAnimation = startPulseAnimation(findViewById(R.id.tv_add_time))
                }
                dismissConnectingDialog()
                connectingDialog = null
            }
            1 -> {
                findViewById<AppCompatImageView>(R.id.iv_btn_connection)
                    .setImageResource(R.drawable.selector_connection)
                findViewById<LottieAnimationView>(R.id.lav_connecting).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_connection_state).text =
                    "no connection".uppercase(
                        Locale.ROOT
                    )
                findViewById<LinearLayout>(R.id.layout_add_time).visibility = View.GONE
                findViewById<TextView>(R.id.tv_add_time).clearAnimation()
            }
            2 -> {
                findViewById<AppCompatImageView>(R.id.iv_btn_connection)
                    .setImageResource(R.drawable.bg_connection_ing)
                findViewById<LottieAnimationView>(R.id.lav_connecting).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(R.id.lav_connecting).setAnimation("connect/data.json")
                findViewById<LottieAnimationView>(R.id.lav_connecting).setImageAssetsFolder("connect/images/")
                findViewById<LottieAnimationView>(R.id.lav_connecting).speed = 0.6f
                findViewById<LottieAnimationView>(R.id.lav_connecting).repeatCount = ValueAnimator.INFINITE
                findViewById<LottieAnimationView>(R.id.lav_connecting).playAnimation()
                findViewById<TextView>(R.id.tv_connection_state).text =
                    "Connecting...".uppercase(Locale.ROOT)
                findViewById<LinearLayout>(R.id.layout_add_time).visibility = View.GONE
                findViewById<TextView>(R.id.tv_add_time).clearAnimation()
                // Reads the cached state, so the locked-VIP path in startConnectFlow, which does
                // not change that field, gets the connecting look without the dialog.
                if (this.state == VpnState.Connecting) showConnectingDialog()
            }
            3 -> {
                findViewById<AppCompatImageView>(R.id.iv_btn_connection)
                    .setImageResource(R.drawable.bg_connection_ing)
                findViewById<LottieAnimationView>(R.id.lav_connecting).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(R.id.lav_connecting)
                    .setAnimation("connect/data.json")
                findViewById<LottieAnimationView>(R.id.lav_connecting)
                    .setImageAssetsFolder("connect/images/")
                findViewById<LottieAnimationView>(R.id.lav_connecting).speed = 0.6f
                findViewById<LottieAnimationView>(R.id.lav_connecting).repeatCount = ValueAnimator.INFINITE
                findViewById<LottieAnimationView>(R.id.lav_connecting).playAnimation()
                findViewById<TextView>(R.id.tv_connection_state).text =
                    "Disconnecting...".uppercase(Locale.ROOT)
                findViewById<LinearLayout>(R.id.layout_add_time).visibility = View.GONE
                findViewById<TextView>(R.id.tv_add_time).clearAnimation()
            }
        }
    }

    /**
     * Pushes the carousel pick into the manager first, VIP or not, then decides by the manager's
     * current server. A locked VIP server shows the unlock dialog with the connecting look behind
     * it. After a rewarded unlock ad closes, onAdEvent reruns this, and whether it connects then
     * depends on isRewardUnlocked.
     */
    fun startConnectFlow() {
        if (selectedServer != null) {
            app.vpnManager.selectServer(
                selectedServer!!
            )
        }
        val server = app.vpnManager.currentServer
        if (server.isVip) {
            if (app.isVipUser() || app.isRewardUnlocked) {
                onUserTap()
            } else {
                UnlockServerDialog(this, app.vpnManager.currentServer).show()
                applyConnectionState(VpnState.Connecting)
            }
        } else {
            onUserTap()
        }
    }

    /**
     * A 1500 ms debounce: a tap 1000 ms after the last accepted one is dropped, one 1600 ms after
     * passes. lastClickTime is only updated after the state check, so taps refused during
     * Connecting or Stopping do not restart the window.
     */
    fun requestConnect() {
        val now = System.currentTimeMillis()
        if (now - lastClickTime < 1500) return
        if (state == VpnState.Connecting || state ==
            VpnState.Stopping
        ) return
        lastClickTime = now
        if (app.isVpnConnected()) {
            DisconnectDialog(this).show()
        } else {
            startConnectFlow()
        }
    }

    /**
     * Only Idle and Connecting change the look here. Connected and Stopping are drawn by
     * handleStateUpdate.
     */
    fun applyConnectionState(newState: VpnState) {
        when (newState) {
            VpnState.Idle -> updateConnectionUi(1)
            VpnState.Connecting -> updateConnectionUi(2)
            else -> {}
        }
    }

    /**
     * state is stored before applyConnectionState, so updateConnectionUi(2) sees Connecting and
     * shows the dialog. Each branch then redraws its state, and the adapter is notified last so
     * the check marks follow the manager's current server.
     */
    fun handleStateUpdate(newState: VpnState) {
        val server = app.vpnManager.currentServer
        findViewById<AppCompatImageView>(R.id.iv_location).visibility = View.GONE
        state = newState
        applyConnectionState(newState)
        when (newState) {
            VpnState.Idle -> {
                AdPlace.MAIN_BANNER.preload(false)
                findViewById<TextView>(R.id.tv_connection_state).text =
                    "no connection".uppercase(
                        Locale.ROOT
                    )
                updateConnectionUi(1)
                updateSpeedAndTime()
                findViewById<TextView>(R.id.tv_speed_download).visibility = View.GONE
                findViewById<TextView>(R.id.tv_speed_up).visibility = View.GONE
            }
            // With the CONNECTED ad ready and this screen's request pending, the ad is shown.
            // Otherwise, for a non-VIP request, the flags are reset. If preload(false) returns
            // true, this waits up to 20 s for msg_app_connected_wait_ad and returns early,
            // skipping the redraw below; the ad-loaded event or the wait message draws it later.
            // Otherwise LinkActivity opens at once.
            VpnState.Connected -> {
                Analytics.get(app).logEvent("USER_CED")

                onConnectedState()
                // Ends the consent-pending state, so onResume does its work again.
                vpnPermissionPending = false
                findViewById<AppCompatImageView>(R.id.iv_country)
                    .setImageResource(FlagUtils.getFlagRes(server.countryCode))
                findViewById<AppCompatTextView>(R.id.tv_name).text = server.name
                findViewById<TextView>(R.id.tv_time).visibility = View.VISIBLE
                val addTimeAd = AdPlace.ADD_TIME
                val connectedAd = AdPlace.CONNECTED
                if(!addTimeAd.isReady()) {
                    addTimeAd.scene.load(false)
                }
                if (connectedAd.isReady() && connectRequested) {
                    connectedAd.show()
                } else if (!app.isVipUser() && connectRequested) {
                    linkAdShown = false
                    connectRequested = false
                    if(connectedAd.preload(false)) {
                        sendMessageDelayed(20000, R.id.msg_app_connected_wait_ad)
                        return
                    }
                    // setIntent replaces this activity's own intent with the LinkActivity intent,
                    // so getIntent returns it from then on.
                    val linkIntent = Intent(this, LinkActivity::class.java)
                    setIntent(linkIntent)
                    startActivity(getIntent())
                    dismissConnectingDialog()
                }
                updateSpeedAndTime()
                updateConnectionUi(0)
            }
            // updateConnectionUi(2) then replaces the label with CONNECTING... and hides the
            // add-time row. The INVISIBLE set after it wins, keeping the row's space.
            VpnState.Connecting -> {
                findViewById<TextView>(R.id.tv_connection_state).text =
                    "Connecting".uppercase(
                        Locale.ROOT
                    )
                updateConnectionUi(2)
                findViewById<LinearLayout>(R.id.layout_add_time).visibility = View.INVISIBLE
            }
            // updateConnectionUi(1) sets the label afterwards, so it reads NO CONNECTION here. The
            // INVISIBLE that follows overrides its GONE.
            VpnState.Stopping -> {
                findViewById<TextView>(R.id.tv_connection_state).text =
                    "stopping".uppercase(
                        Locale.ROOT
                    )
                updateConnectionUi(1)
                findViewById<LinearLayout>(R.id.layout_add_time).visibility = View.INVISIBLE
            }
            else -> {}
        }
        (findViewById<RecyclerView>(R.id.rv_server).adapter)?.notifyDataSetChanged()
    }

    /**
     * Prefers the carousel pick and falls back to the manager's current server. The same views are
     * also set by the Connected branch.
     */
    fun refreshServerInfo() {
        val code = if (selectedServer != null) selectedServer?.countryCode else app.vpnManager.currentServer.countryCode
        findViewById<AppCompatImageView>(R.id.iv_country)
            .setImageResource(FlagUtils.getFlagRes(code))
        findViewById<AppCompatTextView>(R.id.tv_name).text =
            if (selectedServer != null) selectedServer?.name else app.vpnManager.currentServer.name
    }

    /**
     * Reuses one dialog instance until the Connected UI sets it to null.
     */
    fun showConnectingDialog() {
        if (connectingDialog == null) {
            connectingDialog = ConnectingDialog(this)
        }
        connectingDialog?.show()
    }

    /**
     * The two banners share one container. This releases the online placement, empties the
     * container and adds the idle banner's view, and LayoutTransition animates the addition.
     */
    fun showMainBannerAd() {
        AdPlace.MAIN_BANNER_ONLINE.release()
        findViewById<FrameLayout>(R.id.layout_ad_container).removeAllViews()
        val view = AdPlace.MAIN_BANNER.scene.adView

        findViewById<FrameLayout>(R.id.layout_ad_container).layoutTransition = LayoutTransition()
        findViewById<FrameLayout>(R.id.layout_ad_container).addView(view)
    }

    /**
     * The mirror image: releases the idle banner and shows the online one in the same container.
     */
    fun showOnlineBannerAd() {
        AdPlace.MAIN_BANNER.release()
        findViewById<FrameLayout>(R.id.layout_ad_container).removeAllViews()
        val view = AdPlace.MAIN_BANNER_ONLINE.scene.adView
        findViewById<FrameLayout>(R.id.layout_ad_container).layoutTransition = LayoutTransition()
        findViewById<FrameLayout>(R.id.layout_ad_container).addView(view)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 1 comes from requestVpnPermission, both from the consent screen and
            // from the direct call. A cancelled consent screen starts nothing and clears the
            // pending flag.
            1 -> {
                if (resultCode == Activity.RESULT_OK) {
                    startConnection()
                } else {
                    vpnPermissionPending = false
                }
            }
            // Result of openSpeedTest. A true auto_con extra requests a connect, still subject to
            // the debounce. The menu's request code 3001 has no branch here.
            3002 -> {
                val bundle = data?.extras
                // A missing intent or missing extras counts as false.
                val autoConnect = data != null && bundle != null && bundle.getBoolean("auto_con", false)
                if (autoConnect) {
                    requestConnect()
                }
            }
        }
    }

    /**
     * Checking connects; unchecking only asks to disconnect while a VPN is up.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (suppressSwitchEvent) {
            suppressSwitchEvent = false
            return
        }
        if (isChecked) {
            requestConnect()
        } else if (app.isVpnConnected()) {
            DisconnectDialog(this).show()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_btn_connection -> requestConnect()
            // The menu opens AboutActivity for result 3001.
            R.id.iv_menu -> {
                val intent = Intent(this, AboutActivity::class.java)
                startActivityForResult(intent, 3001)
            }
            else -> {}
        }
    }

    override fun onDrawerOpened(drawerView: View) {}
    override fun onDrawerClosed(drawerView: View) {}
    override fun onDrawerStateChanged(newState: Int) {}
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

    override fun onPause() {
        super.onPause()
        paused = true
    }

    /**
     * paused is always cleared first. VIP users, a pending consent screen and transitional states
     * skip the rest. Otherwise the timer refresh restarts the per-second tick that paused had
     * stopped, and the exit ad is loaded if needed.
     */
    override fun onResume() {
        super.onResume()
        paused = false
        if (app.isVipUser()) return
        if (vpnPermissionPending) return
        if (state == VpnState.Connecting || state ==
            VpnState.Stopping
        ) return
        if (app.isRewardUnlocked || app.isVpnConnected()) {
            updateSpeedAndTime()
        }

        val exitAd = AdPlace.EXIT_APP.scene as CachedAdScene
        if (!exitAd.isLoaded()) {
            exitAd.load(false)
        }
    }

    /**
     * The pulse repeats forever, so it is cancelled here.
     */
    override fun onDestroy() {
        super.onDestroy()
        pulseAnimation?.cancel()
    }


    /**
     * Handles messages posted with sendMessageDelayed. Several of them end in stopConnection or in
     * reopening the permission flow.
     */
    override fun onHandleMessage(id: Int) {
        when (id) {
            // Opens LinkActivity with WITH_IN false and stops. When the DISCONNECTED interstitial
            // closes first, onAdEvent removes this pending message, so only one of the two paths
            // runs.
            R.id.action_delay_for_disconnected -> {
                val linkIntent = Intent(this, LinkActivity::class.java)
                linkIntent.putExtra("WITH_IN", false)
                linkIntent.putExtra("WITH_STATE", 1)
                startActivity(linkIntent)
                stopConnection()
            }

            R.id.msg_app_server_disconnect_delay -> {
                stopConnection()
            }

            // Reruns the consent check, which ends in startConnection.
            R.id.msg_app_vpn_switch_connnect_delay -> {
                requestVpnPermission()
            }

            // Fires 20 s after a Connected state whose ad was still preloading. If the ad has
            // loaded meanwhile, linkAdShown is true and nothing happens; otherwise the connected
            // UI is drawn and LinkActivity opens without an ad.
            R.id.msg_app_connected_wait_ad -> {
                if ((app.isVpnConnected()) && (!linkAdShown)) {
                    findViewById<TextView>(R.id.tv_connection_state).text = "CONNECTED"
                    updateConnectionUi(0)
                    val linkIntent = Intent(this, LinkActivity::class.java)
                    setIntent(linkIntent)
                    getIntent().putExtra("WITH_IN", false)
                    startActivity(getIntent())
                    linkPending = true
                }
            }
            // The other half of the countdown loop started in updateSpeedAndTime.
            R.id.msg_app_vpn_count_down -> {
                updateSpeedAndTime()
            }
        }
    }

    override fun onMessageEvent(messageEvent: MessageEvent) {
        when (messageEvent.id) {
            R.id.msg_app_vpn_state_update -> handleStateUpdate(messageEvent.data as VpnState)
            R.id.msg_app_vpn_list_loaded -> {
                setupServerList()
                pickDefaultServer()
            }
            // Undoes the connecting look drawn behind the unlock dialog, unless a real connection
            // is under way.
            R.id.msg_unlock_dialog_dismiss -> {
                if (state != VpnState.Connected && state !=
                    VpnState.Connecting) {
                    applyConnectionState(VpnState.Idle)
                }
            }
        }
    }

    fun onFinish() {}

    override fun onFailure(message: String) {
    }

    override fun onData(value: Any) {
    }

    fun onCommand(id: Int) {}

    fun onTaskStarted(corTaskSign: CorTaskSign) {}

    override fun onAdEvent(id: Int, sceneName: String) {
        when (id) {
            // Reruns the connect flow only when the unlock scene reports a reward. Closing without
            // one leaves things as they are.
            R.id.msg_ad_unlock_close -> {
                val unlockAd = AdPlace.UNLOCK_SERVER
                if (sceneName == unlockAd.sceneName && unlockAd.scene is RewardAdScene &&
                    unlockAd.scene.isRewarded()) {
                    startConnectFlow()
                }
            }
            // Applies the rewarded server and clears selectedServer. If this arrives before the
            // close event, startConnectFlow then finds selectedServer null and uses the manager's
            // server set here.
            R.id.msg_ad_unlock_reward -> {
                if (selectedServer != null) {
                    app.vpnManager.selectServer(
                        selectedServer!!
                    )
                    refreshServerInfo()
                    val adapter = findViewById<RecyclerView>(R.id.rv_server).adapter
                    adapter?.notifyDataSetChanged()
                    selectedServer = null
                }
            }

            // Disconnected interstitial: cancels the delayed fallback, opens LinkActivity with
            // WITH_IN true and stops. ADD_TIME_2 starts the button cooldown and extends the
            // expiry.
            R.id.msg_ad_interstitial_closed -> {
                if (sceneName == AdPlace.DISCONNECTED.sceneName) {
                    removeMessage(R.id.action_delay_for_disconnected)
                    val linkIntent = Intent(this, LinkActivity::class.java)
                    linkIntent.putExtra("WITH_IN", true)
                    linkIntent.putExtra("WITH_STATE", 1)
                    startActivity(linkIntent)
                    stopConnection()
                } else if (sceneName == AdPlace.ADD_TIME_2.sceneName) {
                    startAddTimeCountdown()
                    // This pushes the free-time deadline back by the current server's
                    // addTimeMinutes. For example, 30 minutes adds 30 * 60 * 1000 = 1,800,000 ms
                    // to the stored expiry.
                    val before = app.rocketSharedPref.getExpireTime() +
                            app.vpnManager.currentServer.addTimeMinutes * 60 * 1000
                    app.rocketSharedPref.setExpireTime(before)
                } else if (sceneName == AdPlace.SPLASH.sceneName) {

                }
            }
            // linkPending is cleared for any scene that loads.
            R.id.msg_ad_interstitial_loaded -> {
                if (linkPending) {
                    linkPending = false
                }
                // Opens LinkActivity for a CONNECTED ad. Setting linkAdShown then stops the
                // 20-second wait from opening it again, and the redraw replaces the one
                // handleStateUpdate skipped when it returned early.
                if (sceneName == AdPlace.CONNECTED.sceneName) {
                    val linkIntent = Intent(this, LinkActivity::class.java)
                    linkIntent.putExtra("WITH_IN", true)
                    linkIntent.putExtra("WITH_STATE", 0)
                    startActivity(linkIntent)
                }
                if (sceneName == AdPlace.CONNECTED.sceneName) {
                    linkAdShown = true
                    updateSpeedAndTime()
                    updateConnectionUi(0)
                }
            }
            // ADD_TIME_2 failing re-enables the button disabled in requestAddTime. A failed
            // CONNECTED ad only clears linkPending, leaving the 20-second wait to open
            // LinkActivity.
            R.id.msg_ad_interstitial_all_failed -> {
                if (sceneName == AdPlace.ADD_TIME_2.sceneName) {
                    findViewById<TextView>(R.id.tv_add_time).isEnabled = true
                } else if (sceneName == AdPlace.CONNECTED.sceneName) {
                    linkPending = false
                } else if (sceneName == AdPlace.UNLOCK_SERVER.sceneName) {

                }
            }
            // Puts whichever banner has loaded into the shared container.
            R.id.msg_ad_common_scene_loaded -> {
                if (AdPlace.MAIN_BANNER.sceneName == sceneName) {
                    showMainBannerAd()
                } else if (AdPlace.MAIN_BANNER_ONLINE.sceneName == sceneName) {
                    showOnlineBannerAd()
                }
            }
        }
    }

    /**
     * Unlike openBoost, this needs no connection. The result returns through request code 3002.
     */
    fun openSpeedTest() {
        val intent = Intent(this, SpeedBoostActivity::class.java)
        intent.putExtra(
            "ACTION",
            1
        )
        startActivityForResult(intent, 3002)
    }
}
