/*
 * Loads, fetches and caches the server list, and drives a single tunnel connection. LoadVpnTask
 * reads servers.json on a worker thread and applies the result on the main thread. DomainTask
 * downloads the list the same way and overwrites that file only once the list has parsed.
 * VpnManager moves through Connecting, Connected, Stopping and Stopped, announcing each state as
 * msg_app_vpn_state_update, and derives transfer rates from the device-wide traffic counters. init
 * must run before startVpn or stopVpn, because app is lateinit.
 */
package ultra.core

import android.net.TrafficStats
import android.os.SystemClock

import com.UltraApp
import com.gulman.bean.VpnServerBean
import com.gulman.shadowsocks.bg.Tunnel
import com.gulman.shadowsocks.bg.VpnState

import corall.base.app.BaseApp

import java.io.File
import java.net.Socket
import java.net.URL

import kotlin.concurrent.thread
import kotlin.reflect.KClass

import ultra.disco.unk.door.R

class VpnCache {
    /**
     * LoadVpnTask replaces the whole list on the main thread.
     */
    var allVpnServerList: List<VpnServerBean> = ArrayList()
}

/** Loads the server list that DomainTask saved last. */
open class LoadVpnTask(protected val app: UltraApp) {
    protected open val tag = "loadvpn"
    protected val savedList: File
        get() = File(app.filesDir, "servers.json")

    /**
     * Throws when the file is missing or malformed; start turns that into onFailure.
     */
    protected open fun load() = VpnServerBean.parseList(savedList.readText())

    /** Loads off the main thread; on it, fills VpnCache and reports, then tells BaseApp the task is done. */
    fun start(callback: DataCallback<Any>?) {
        thread {
            // runCatching also catches file and network errors, so a failed load leaves the cached
            // list as it was.
            val result = runCatching { load() }
            app.runOnMain {
                result.onSuccess {
                    app.vpnCache.allVpnServerList = it
                    callback?.onData(it)
                }.onFailure { callback?.onFailure(it.toString()) }
                // Sent on success and on failure alike, tagged loadvpn, or fetch_vpn for
                // DomainTask.
                app.finishTask(CorTaskSign(tag))
            }
        }
    }
}

/** GETs the server list from its domain, or from the vpn.domain setting, and saves it for LoadVpnTask. */
class DomainTask(app: UltraApp, private val domain: String) : LoadVpnTask(app) {
    override val tag = "fetch_vpn"

    override fun load(): List<VpnServerBean> {
        // When the vpn.domain system property is set, it takes the place of the domain given to
        // the constructor.
        val json = URL(System.getProperty("vpn.domain") ?: domain).readText()
        // parseList runs first, so a body that is not a valid list throws before writeText, and
        // servers.json keeps the last good list.
        return VpnServerBean.parseList(json).also { savedList.writeText(json) }
    }
}

class VpnManager {
    companion object {
        /** The screen that the float window opens. */
        var launchActivity: KClass<*>? = null
    }

    private class Meter {
        private var last = 0L
        private var at = 0L

        /** Bytes per second since the last reading of this counter. */
        fun rate(total: Long): Long {
            val now = SystemClock.elapsedRealtime()
            // Example: a total of 1_000_000 read at 5000 ms, then 1_500_000 at 7000 ms, gives
            // 500_000 * 1000 / 2000 = 250_000 B/s. The first reading, while at is still 0, gives
            // 0, and so does a second reading in the same millisecond.
            val rate = if (at in 1 until now) (total - last) * 1000 / (now - at) else 0
            last = total
            at = now
            // A counter that went down would give a negative rate, which is clamped to 0.
            return rate.coerceAtLeast(0)
        }
    }

    private lateinit var app: BaseApp
    private var tunnel: Socket? = null
    private val received = Meter()
    private val sent = Meter()

    var state = VpnState.Idle
        private set
    var currentServer = VpnServerBean()
        private set
    /**
     * Each read moves the meter forward, so two reads in a row compare with each other, not over a
     * fixed interval.
     */
    val downloadSpeed: Long
        get() = received.rate(TrafficStats.getTotalRxBytes())
    val uploadSpeed: Long
        get() = sent.rate(TrafficStats.getTotalTxBytes())

    fun init(app: BaseApp, activity: KClass<*>) {
        this.app = app
        launchActivity = activity
    }

    fun selectServer(server: VpnServerBean) {
        currentServer = server
    }

    /** Connecting, then Connected, or Stopped when the server can't be reached. */
    fun startVpn() {
        // The server is captured before the thread starts, so a later selectServer does not change
        // the host being dialled.
        val server = currentServer
        setState(VpnState.Connecting)
        thread {
            val socket = Tunnel.open(server.host, server.port)
            app.runOnMain {
                // If the state moved on in the meantime, for example through stopVpn, the late
                // socket is closed instead of kept.
                if (state != VpnState.Connecting) {
                    socket?.close()
                } else if (socket == null) {
                    // A failed open goes through stopVpn, so listeners see Connecting, then
                    // Stopping, then Stopped.
                    stopVpn()
                } else {
                    tunnel = socket
                    setState(VpnState.Connected)
                }
            }
        }
    }

    /**
     * No state is checked: called while Idle, it still announces Stopping and then Stopped.
     */
    fun stopVpn() {
        setState(VpnState.Stopping)
        tunnel?.close()
        tunnel = null
        setState(VpnState.Stopped)
    }

    private fun setState(newState: VpnState) {
        state = newState
        // sendMessage posts to the main looper, so listeners get each state after the current code
        // returns, in the order the states were set.
        app.sendMessage(AppMessage(R.id.msg_app_vpn_state_update, newState))
    }
}
