/*
 * Shows the splash for one second, asks the app to show its open ad if one is due, then starts
 * MainActivity and closes. isRunning stays true for that span.
 */
package com

import android.content.Intent

import com.ultra.base.BaseVpnActivity

import ultra.disco.unk.door.R

class SplashActivity : BaseVpnActivity() {
    companion object {
        /** True while the splash screen lives: the app's first start opens no OpenActivity. */
        @JvmField
        var isRunning = false
    }

    override fun getLayoutId() = R.layout.activity_splash

    override fun initView() {
        isRunning = true
        app.showOpenAdIfDue()
        // The main screen opens after a second.
        sendMessageDelayed(1000, 0)
    }

    /**
     * Whatever the id, this opens the main screen and closes the splash.
     */
    override fun onHandleMessage(id: Int) {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared after super.onDestroy, which also drops the pending open message if the splash
        // dies within the second.
        isRunning = false
    }
}
