/*
 * Holds the test helpers shared by the Robolectric suites. idle advances the main looper's clock,
 * and idleUntil also sleeps between checks so that worker threads can run. Reading the started
 * activities consumes them, so each call to started or startedIntents sees only the activities
 * started since the previous call.
 */
package com

import android.app.Activity
import android.os.Looper
import android.view.View

import com.gulman.shadowsocks.bg.VpnState
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

import org.greenrobot.eventbus.Subscribe
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import ul.v.AdPlace

import ultra.core.DomainTask
import ultra.core.LoadVpnTask
import ultra.core.MessageEvent

import ultra.disco.unk.door.R

/** Test helpers; the stand-in cloud serves stubs/cloud/servers.json on 127.0.0.1, its servers at its own port. */
object Cloud {
    /**
     * Port 0 lets the system pick a free port; the server starts on its first use, through url.
     */
    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val json = File("stubs/cloud/servers.json").readText().replace("8765", "${address.port}")
                // Each 8765 in the file becomes the port this server bound. Any other path gets
                // status 200 with the body [{, which parseList rejects.
                val body = (if (exchange.requestURI.path == "/servers.json") json else "[{").toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }
    val url get() = "http://127.0.0.1:${server.address.port}/servers.json"
    val app get() = UltraApp.instance

    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun idleUntil(done: () -> Boolean) {
        // Up to 300 rounds with a sleep of 20 ms each, about six seconds plus the idle time,
        // before it fails.
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Fetches the server list as the app does, once the list load that the app starts with is done. */
    fun loadServers() {
        // Waits until no thread is running LoadVpnTask code, so the load the app starts with
        // cannot overwrite the fetched list afterwards.
        idleUntil { Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { it.className.startsWith(LoadVpnTask::class.java.name) } } }
        // One more idle runs the main-thread half of that load.
        idle()
        System.setProperty("vpn.domain", url)
        DomainTask(app, "").start(null)
        idleUntil { app.vpnCache.allVpnServerList.isNotEmpty() }
    }

    fun openMain(adsEnabled: Boolean = false): MainActivity {
        // Each placement is released, and modules[0] then turns ads on or off for the new screen.
        AdPlace.values().forEach { it.release() }
        app.modules[0].setEnabled(adsEnabled)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /** Taps connect and grants the VPN permission. */
    fun connect(main: MainActivity, state: VpnState = VpnState.Connected) {
        main.findViewById<View>(R.id.iv_btn_connection).performClick()
        grantVpn(main)
        idleUntil { app.vpnManager.state == state }
    }

    fun grantVpn(main: MainActivity) {
        // Answers the pending request with RESULT_OK. It must follow a tap that asked for consent,
        // or there is no intent to answer.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    }

    /** The activities started since the last call, oldest first. */
    fun startedIntents() = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

    /**
     * Maps each intent to its class name, or to its action when it names no component.
     */
    fun started() = startedIntents().map { it.component?.className ?: it.action }

    /** The ids of the app messages that reach the screens from now on. */
    fun messages() = ArrayList<Int>().also { seen ->
        app.eventBus.register(object {
            // The subscriber is never unregistered, so it keeps collecting for the rest of the
            // run.
            @Subscribe
            fun on(event: MessageEvent) {
                seen += event.id
            }
        })
    }
}
