/*
 * Reports how a connection change ended, from the WITH_STATE extra, together with the name of the
 * current server.
 */
package com

import android.widget.TextView

import com.ultra.base.BaseVpnActivity

import ultra.disco.unk.door.R

/** The result of a connect (WITH_STATE 0) or a disconnect (WITH_STATE 1). */
class LinkActivity : BaseVpnActivity() {
    override fun getLayoutId() = R.layout.activity_link

    override fun initView() {
        // A missing extra reads as 0 and shows Connected; every other value shows Disconnected.
        findViewById<TextView>(R.id.tv_link_state).text =
            if (intent.getIntExtra("WITH_STATE", 0) == 0) "Connected" else "Disconnected"
        findViewById<TextView>(R.id.tv_link_server).text = app.vpnManager.currentServer.name
    }
}
