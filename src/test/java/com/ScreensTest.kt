/*
 * Drives the app's screens under Robolectric and checks what they show and which activities or
 * intents their taps start. Each test builds an activity through open, or from the intent another
 * activity asked to start, so the screen under test gets the same extras the app would send. The
 * Cloud helpers supply the application, server loading, VPN permission and the record of started
 * intents. Calls to Cloud.started and Cloud.startedIntents are placed so each assertion sees only
 * the intents from the taps just before it.
 */
package com

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView

import com.gulman.shadowsocks.bg.VpnState

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import ultra.disco.unk.door.R

import com.Cloud.app
import com.Cloud.idle
import com.Cloud.idleUntil

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Sets the class on the given intent itself, so a caller's intent is changed. setup takes the
     * activity through create, start and resume before it is returned.
     */
    private inline fun <reified T : Activity> open(intent: Intent = Intent()): T =
        Robolectric.buildActivity(T::class.java, intent.setClass(app, T::class.java)).setup().get()

    @Test
    fun boostNeedsAConnectionAndTheSpeedTestCanConnect() {
        Cloud.loadServers()
        val main = Cloud.openMain()
        main.tap(R.id.tv_boost)
        // With no connection yet, boost asks main to start an activity for a result, with request
        // code 1, instead of boosting.
        assertEquals(1, shadowOf(main).nextStartedActivityForResult.requestCode)
        Thread.sleep(1600)

        main.tap(R.id.tv_speed_test)
        val request = shadowOf(main).nextStartedActivityForResult
        // Builds the speed test from the very intent main asked to start, so it receives main's
        // extras.
        val speedTest = Robolectric.buildActivity(SpeedBoostActivity::class.java, request.intent).setup().get()
        // The server shown is the one Cloud.loadServers loaded, named United States.
        assertEquals(listOf("Speed test", "United States"), listOf(R.id.tv_speed_title, R.id.tv_name).map { speedTest.text(it) })
        speedTest.tap(R.id.btn_connect)
        // Robolectric does not pass one activity's result to another by itself. receiveResult
        // delivers the speed test's result and intent to main's onActivityResult, under the
        // request code that started it.
        shadowOf(main).receiveResult(request.intent, shadowOf(speedTest).resultCode, shadowOf(speedTest).resultIntent)
        Cloud.grantVpn(main)
        // The connection finishes asynchronously, so the test runs queued work until the state
        // reaches Connected.
        idleUntil { app.vpnManager.state == VpnState.Connected }
        // Drops the intents started so far, so the check below sees only what the second boost tap
        // starts.
        Cloud.started()
        main.tap(R.id.tv_boost)
        // Once connected, the same tap starts exactly one intent, with ACTION 0. single fails when
        // there are none or more than one.
        assertEquals(0, Cloud.startedIntents().single().getIntExtra("ACTION", -1))
    }

    @Test
    fun aboutOpensThePoliciesAndTenHiddenTapsUnlockTheInnerTest() {
        // clickCount belongs to the class, not to one screen. Without the reset, taps counted in
        // an earlier run would carry into this one.
        AboutActivity.clickCount = 0
        val about = open<AboutActivity>()
        // Drops whatever opening the screen started, so the next check counts only the two taps.
        Cloud.started()
        assertEquals("Door VPN Version:1.0.0", about.text(R.id.about_us_name) + " " + about.text(R.id.about_us_version))
        about.tap(R.id.tv_privacy)
        about.tap(R.id.tv_terms)
        // getIntExtra gives -1 when the extra is absent, so privacy sends no PROTOCOL_TYPE, or -1,
        // and terms sends 1. ProtocolActivity shows type 1 as the terms text, as checked in the
        // last test.
        assertEquals(listOf(-1, 1), Cloud.startedIntents().map { it.getIntExtra("PROTOCOL_TYPE", -1) })
        about.tap(R.id.tv_feedback)
        // Nine taps on the hidden view are one short. The version tap after them starts nothing,
        // so only feedback's SENDTO is seen.
        repeat(9) { about.tap(R.id.hide) }
        about.tap(R.id.about_us_version)
        assertEquals(listOf("android.intent.action.SENDTO"), Cloud.started())
        // The tenth tap reaches the count, and the version tap then opens InnerTestActivity.
        about.tap(R.id.hide)
        about.tap(R.id.about_us_version)
        assertEquals(listOf("com.InnerTestActivity"), Cloud.started())
    }

    @Test
    fun linkProtocolAndInnerTestShowTheirState() {
        // WITH_STATE 0 shows Connected and 1 shows Disconnected.
        val connected = open<LinkActivity>(Intent().putExtra("WITH_STATE", 0))
        val disconnected = open<LinkActivity>(Intent().putExtra("WITH_STATE", 1))
        assertEquals(listOf("Connected", "Disconnected"), listOf(connected, disconnected).map { it.text(R.id.tv_link_state) })
        assertEquals(app.getString(R.string.terms_text), open<ProtocolActivity>(Intent().putExtra("PROTOCOL_TYPE", 1)).text(R.id.tv_protocol))
        // A fresh app has an idle VPN, no servers and no VIP. startsWith allows further lines
        // after these three.
        assertTrue(open<InnerTestActivity>().text(R.id.tv_inner).startsWith("VPN state: Idle\nServers: 0\nVIP: false"))
    }
}
