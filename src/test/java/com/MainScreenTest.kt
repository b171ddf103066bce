/*
 * Robolectric tests of MainActivity. Most tests fetch the four servers through Cloud, open the
 * screen with ads on or off through modules[0], and drive it with clicks, dialog buttons and
 * looper time. Taps less than 1500 ms apart are ignored, so the tests sleep in real time between
 * taps. Dialogs are found by type among those ShadowDialog has seen shown.
 */
package com

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry

import com.gulman.shadowsocks.bg.VpnState

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import ul.v.AdPlace
import ul.v.ConnectingDialog
import ul.v.DisconnectDialog
import ul.v.PromptDialog
import ul.v.UnlockServerDialog

import ultra.disco.unk.door.R

import com.Cloud.app
import com.Cloud.idle
import com.Cloud.idleUntil

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val state get() = app.vpnManager.state

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.tap(id: Int = R.id.iv_btn_connection) {
        findViewById<View>(id).performClick()
        // Idles after each click so that posted work runs before the next assert.
        idle()
    }

    /** Past the 1500 ms tap throttle, which reads the wall clock. */
    private fun waitOutThrottle() = Thread.sleep(1600)

    /** From the first server to the last, where the gallery settles on Japan. */
    private fun MainActivity.scrollGalleryToTheEnd() {
        val rv = findViewById<RecyclerView>(R.id.rv_server)
        // Starting from position 0 makes the scroll the same in every test.
        rv.scrollToPosition(0)
        idle()
        rv.smoothScrollToPosition(3)
        // Two seconds of looper time let the smooth scroll run and settle.
        idle(2)
    }

    /**
     * The latest shown dialog of type T; last throws NoSuchElementException when none was shown.
     */
    private inline fun <reified T : AlertDialog> dialog() = ShadowDialog.getShownDialogs().filterIsInstance<T>().last()

    private fun openConnected(adsEnabled: Boolean = false): MainActivity {
        Cloud.loadServers()
        val main = Cloud.openMain(adsEnabled)
        // Empties the list of started activities, so later checks see only those started after the
        // connect.
        Cloud.started()
        Cloud.connect(main)
        idle()
        return main
    }

    @Test
    fun galleryShowsTheServersAndAVipPickIsOnlyRecorded() {
        Cloud.loadServers()
        val main = Cloud.openMain()
        val rv = main.findViewById<RecyclerView>(R.id.rv_server)
        // Binds fresh holders for all four positions, whichever rows are laid out.
        val items = (0 until 4).map { rv.adapter!!.createViewHolder(rv, 0).apply { rv.adapter!!.bindViewHolder(this, it) }.itemView }
        assertEquals(listOf("United States", "Germany", "Japan", "Singapore"), items.map { it.findViewById<TextView>(R.id.tv_name).text })
        // The first row, the selected server, shows the check icon; the second shows the normal
        // shape.
        assertEquals(listOf(R.drawable.ic_server_check, R.drawable.shape_server_check_normal),
            items.take(2).map { shadowOf(it.findViewById<ImageView>(R.id.iv_check).drawable).createdFromResId })
        assertEquals("United States", main.text(R.id.tv_name))

        main.scrollGalleryToTheEnd()
        assertEquals("Japan", main.text(R.id.tv_name))
        // Scrolling changes only the name shown; the selected server stays the first one.
        assertEquals("United States", app.vpnManager.currentServer.name)
    }

    @Test
    fun connectShowsTheTimeLeftAndOpensTheLinkScreen() {
        val main = openConnected()
        assertTrue(ShadowDialog.getShownDialogs().any { it is ConnectingDialog })
        assertEquals("CONNECTED", main.text(R.id.tv_connection_state))
        // An expiry 60 minutes ahead, minus the seconds the test took, shows as 00:59:5x.
        assertTrue(main.text(R.id.tv_time).startsWith("Last time 00:59:5"))
        assertTrue("com.LinkActivity" in Cloud.started())
        main.tap()
        // A second tap right away falls inside the throttle, so no disconnect dialog appears.
        assertFalse(ShadowDialog.getLatestDialog() is DisconnectDialog)
    }

    @Test
    fun aCancelledConsentStartsNothing() {
        Cloud.loadServers()
        val main = Cloud.openMain(adsEnabled = true)
        main.tap()
        // Released before the cancel; the assert below requires the cancel path to make it ready
        // again.
        AdPlace.EXIT_APP.release()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Resumes by hand, as a return from the consent screen would.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        assertEquals(VpnState.Idle, state)
        assertTrue(AdPlace.EXIT_APP.isReady())
    }

    @Test
    fun disconnectStopsAtOnceOrAfterTheDisconnectedAd() {
        val main = openConnected()
        waitOutThrottle()
        main.tap()
        dialog<DisconnectDialog>().getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("NO CONNECTION", main.text(R.id.tv_connection_state))
        // Disconnecting clears the stored expiry.
        assertEquals(0L, app.rocketSharedPref.getExpireTime())

        // With ads on, the disconnect goes through the disconnected ad and ends with one
        // LinkActivity carrying WITH_STATE 1.
        app.modules[0].setEnabled(true)
        waitOutThrottle()
        Cloud.connect(main)
        waitOutThrottle()
        Cloud.started()
        main.tap()
        dialog<DisconnectDialog>().getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(VpnState.Stopped, state)
        assertEquals(1, Cloud.startedIntents().single { it.component?.className == "com.LinkActivity" }.getIntExtra("WITH_STATE", 0))
    }

    @Test
    fun addTimeAdExtendsTheExpiryAndCountsDown() {
        val main = openConnected(adsEnabled = true)
        val expiry = app.rocketSharedPref.getExpireTime()
        val add = main.findViewById<TextView>(R.id.tv_add_time)
        main.tap(R.id.tv_add_time)
        // After the reward, the add-time button counts down from 60 s and stays disabled
        // meanwhile; the expiry gains 30 * 60_000 ms.
        idleUntil { add.text == "60 s" }
        assertFalse(add.isEnabled)
        assertEquals(expiry + 30 * 60_000, app.rocketSharedPref.getExpireTime())

        // With ads off, the tap leaves the button enabled.
        app.modules[0].setEnabled(false)
        main.tap(R.id.tv_add_time)
        assertTrue(add.isEnabled)
    }

    @Test
    fun aVipServerConnectsAfterTheUnlockAd() {
        Cloud.loadServers()
        val main = Cloud.openMain(adsEnabled = true)
        // Ends on Japan, a VIP server.
        main.scrollGalleryToTheEnd()
        main.tap()
        // A VIP pick shows CONNECTING... but no ConnectingDialog; it waits for the unlock dialog.
        assertEquals("CONNECTING...", main.text(R.id.tv_connection_state))
        assertFalse(ShadowDialog.getShownDialogs().any { it is ConnectingDialog })
        // The dismissal sends msg_unlock_dialog_dismiss, and the state goes back to NO CONNECTION.
        dialog<UnlockServerDialog>().dismiss()
        idle()
        assertEquals("NO CONNECTION", main.text(R.id.tv_connection_state))

        waitOutThrottle()
        main.tap()
        // Watch loads the unlock ad; its reward leads to the consent request answered below, and
        // the VPN then connects to Japan.
        dialog<UnlockServerDialog>().getButton(BUTTON_POSITIVE).performClick()
        idle()
        Cloud.grantVpn(main)
        idleUntil { state == VpnState.Connected }
        assertEquals("Japan", app.vpnManager.currentServer.name)
    }

    @Test
    fun bannersSwapAndTheConnectedAdOpensTheLinkScreenOnce() {
        Cloud.loadServers()
        val main = Cloud.openMain(adsEnabled = true)
        val container = main.findViewById<FrameLayout>(R.id.layout_ad_container)
        // Offline, the container holds the MAIN_BANNER view; once connected, the online banner
        // replaces it and stays the only child.
        assertSame(AdPlace.MAIN_BANNER.scene.adView, container.getChildAt(0))
        Cloud.started()
        Cloud.connect(main)
        idle()
        assertSame(AdPlace.MAIN_BANNER_ONLINE.scene.adView, container.getChildAt(0))
        assertEquals(1, container.childCount)
        // After 21 seconds of looper time, LinkActivity has still started only once.
        idle(21)
        assertEquals(1, Cloud.started().count { it == "com.LinkActivity" })
    }

    @Test
    fun delayedScreenMessagesDoWhatTheirBranchesSay() {
        val main = openConnected()
        // Each message is sent with no delay: this one stops the VPN.
        main.sendMessageDelayed(0, R.id.msg_app_server_disconnect_delay)
        idle()
        assertEquals(VpnState.Stopped, state)
        // This one asks for consent again, and granting it reconnects.
        main.sendMessageDelayed(0, R.id.msg_app_vpn_switch_connnect_delay)
        idle()
        Cloud.grantVpn(main)
        idleUntil { state == VpnState.Connected }
        Cloud.started()
        // This one stops the VPN and opens a single LinkActivity with WITH_STATE 1.
        main.sendMessageDelayed(0, R.id.action_delay_for_disconnected)
        idle()
        assertEquals(VpnState.Stopped, state)
        assertEquals(1, Cloud.startedIntents().single().getIntExtra("WITH_STATE", 0))
    }

    @Test
    fun aNonVipUserSeesThePromptOnce() {
        // Calling onReady again on the same screen must not show a second prompt, and a new screen
        // opened after subscribing shows none.
        Cloud.openMain().onReady()
        app.setSubscribed(true)
        Cloud.openMain()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is PromptDialog })
    }

    @Test
    fun formatBytesUsesBinaryUnits() {
        val main = Cloud.openMain()
        // Steps of 1024 with one decimal: 1536 is 1.5KB, 1 shl 20 is 1.0MB, 2 shl 30 is 2.0GB;
        // values under 1024 stay in bytes with no decimal.
        assertEquals(listOf("0B", "512B", "1.5KB", "1.0MB", "2.0GB"),
            listOf(0L, 512L, 1536L, 1L shl 20, 2L shl 30).map(main::formatBytes))
    }
}
