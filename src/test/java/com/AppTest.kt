/*
 * Robolectric tests of flows across the whole app: loading and fetching the server list, the
 * subscription check, the splash and the return to the foreground, connection expiry, ad rewards
 * and app messages. They drive the main looper by hand through Cloud's idle helpers. They read
 * results from the app's cache, its preferences and the activities it started. Every test shares
 * the single UltraApp instance and Cloud's local HTTP server.
 */
package com

import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.gulman.bean.VpnServerBean
import com.gulman.shadowsocks.bg.VpnState

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

import ultra.core.AdEvent
import ultra.core.AppMessage
import ultra.core.DataCallback
import ultra.core.DomainTask
import ultra.core.FlagStore
import ultra.core.LoadVpnTask
import ultra.core.PrefsUtil
import ultra.core.VpnCache

import ultra.disco.unk.door.R

import com.Cloud.app
import com.Cloud.idle
import com.Cloud.idleUntil

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val servers get() = app.vpnCache.allVpnServerList
    private val expiry get() = app.rocketSharedPref.getExpireTime()

    @Test
    fun startLoadsTheSavedListAndChecksTheSubscription() {
        // Writes the file that LoadVpnTask reads before MainActivity opens.
        File(app.filesDir, "servers.json").writeText(File("stubs/cloud/servers.json").readText())
        val main = Cloud.openMain()
        // An empty cache makes the count checked after initApp come from this load.
        app.vpnCache = VpnCache()
        app.initApp()
        // The file lists four servers, so the gallery reaches four items once loading is done.
        idleUntil { main.findViewById<RecyclerView>(R.id.rv_server).adapter?.itemCount == 4 }
        // No purchase is registered yet, so the subscription stays off.
        assertFalse(app.isVipUser())

        // Collects the ids of messages sent from here on.
        val messages = Cloud.messages()
        // The purchase exists only for the initAds call, so the VIP result must come from a query
        // made inside it.
        BillingClient.testPurchases.add("subs")
        app.initAds()
        BillingClient.testPurchases.clear()
        idle()
        assertTrue(app.isVipUser())
        assertTrue(R.id.msg_app_subscription_on in messages)
    }

    @Test
    fun fetchSavesTheListAndAFailureChangesNothing() {
        val main = Cloud.openMain()
        Cloud.loadServers()
        assertEquals(4, main.findViewById<RecyclerView>(R.id.rv_server).adapter!!.itemCount)
        app.vpnCache = VpnCache()
        // A fresh cache filled from servers.json shows that the fetch saved the list.
        LoadVpnTask(app).start(null)
        idleUntil { servers.size == 4 }

        // Two failures: a port where nothing listens, and a path for which the local server
        // answers with the invalid body [{.
        for (domain in listOf("http://127.0.0.1:1/servers.json", Cloud.url.replace("servers", "bad"))) {
            System.setProperty("vpn.domain", domain)
            var failure: String? = null
            DomainTask(app, "").start(object : DataCallback<Any> {
                override fun onData(data: Any) {}
                override fun onFailure(message: String) { failure = message }
            })
            idleUntil { failure != null }
            assertEquals(4, servers.size)
        }
        // servers.json still holds the good list, because a failed fetch throws before writeText.
        LoadVpnTask(app).start(null)
        idleUntil { servers.size == 4 }
    }

    @Test
    fun splashOpensMainAndComingBackOpensOpenActivity() {
        // Points every fetch the app starts at the local server.
        System.setProperty("vpn.domain", Cloud.url)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // One second of looper time fires the splash's delayed message.
        idle(1)
        assertEquals(listOf("com.MainActivity"), Cloud.started())
        idleUntil { servers.isNotEmpty() }
        // Keeps the stored f_s_l value to compare after the return to the foreground.
        val fetchedAt = PrefsUtil.getLong("f_s_l", 0L)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Main started before the splash stopped, so the count of started screens never reaches
        // zero and no OpenActivity opens.
        splash.pause().stop().destroy()
        idle(5)
        assertFalse("com.OpenActivity" in Cloud.started())

        // Stopping the only started screen drops the count to zero; starting it again counts as a
        // return and opens OpenActivity.
        main.pause().stop()
        main.start()
        idle()
        assertTrue("com.OpenActivity" in Cloud.started())
        assertEquals(fetchedAt, PrefsUtil.getLong("f_s_l", 0L))
    }

    @Test
    fun connectSetsTheExpiryWhichStopsTheVpn() {
        Cloud.loadServers()
        app.vpnManager.selectServer(servers[0])
        app.vpnManager.startVpn()
        idleUntil { app.vpnManager.state == VpnState.Connected }
        // Connecting sets the expiry about 60 minutes ahead; a second of slack covers the time the
        // test takes.
        assertEquals(System.currentTimeMillis() + 60 * 60_000.0, expiry.toDouble(), 1000.0)
        assertTrue(PrefsUtil.getLong("CONNECTED_TIME", 0L) > 0)

        // This message's payload is one less than the stored expiry, and the assert below requires
        // the VPN to stay up.
        app.sendMessage(AppMessage(R.id.msg_app_vpn_connect_expire, expiry - 1))
        idle(59 * 60)
        assertEquals(VpnState.Connected, app.vpnManager.state)
        // Past the 60 minutes, the message scheduled by setExpireTime stops the VPN and the expiry
        // reads 0.
        idle(61)
        assertEquals(VpnState.Stopped, app.vpnManager.state)
        assertEquals(0L, expiry)

        // Nothing listens on port 1 of the loopback, so the open fails and the state ends at
        // Stopped.
        app.vpnManager.selectServer(VpnServerBean(host = "127.0.0.1", port = 1))
        app.vpnManager.startVpn()
        idleUntil { app.vpnManager.state == VpnState.Stopped }
    }

    @Test
    fun rewardsChangeTheExpiry() {
        Cloud.loadServers()
        app.vpnManager.selectServer(servers[0])
        // A fixed expiry makes the reward easy to check: 1_000_000 + 30 * 60_000 = 2_800_000.
        app.rocketSharedPref.setExpireTime(1_000_000L)
        app.sendAdEvent(AdEvent(R.id.msg_ad_in_reward_reward, "add_time"))
        idle()
        assertEquals(1_000_000L + 30 * 60_000, expiry)
        // The unlock reward sets isRewardUnlocked and clears the expiry to 0.
        app.sendAdEvent(AdEvent(R.id.msg_ad_unlock_reward, "unlock_server"))
        idle()
        assertTrue(app.isRewardUnlocked)
        assertEquals(0L, expiry)
    }

    @Test
    fun appMessagesClearFlagsAndShowTheFloatWindow() {
        // A flag key sent as the payload of msg_app_main_func_interval is reset to false. The
        // overlay message, with no permission granted, shows no window.
        FlagStore.getInstance().putBoolean("k", true)
        app.sendMessage(AppMessage(R.id.msg_app_main_func_interval, "k"))
        app.sendEmptyMessage(R.id.msg_app_overlay_permission_delay)
        idle()
        assertFalse(FlagStore.getInstance().getBoolean("k", true))
        assertEquals(null, app.floatWindowManager.view)

        // Once the permission is granted, opening main leads to the float window within three
        // seconds of looper time.
        ShadowSettings.setCanDrawOverlays(true)
        Cloud.openMain()
        idle(3)
        assertNotNull(app.floatWindowManager.view)
    }
}
