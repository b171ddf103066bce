/*
 * Shows a developer readout of the VPN state, the number of cached servers, the subscription flag
 * and the installed version name, read once when the screen is built.
 */
package com

import android.widget.TextView

import com.ultra.base.BaseVpnActivity

import ultra.core.AppVersion

import ultra.disco.unk.door.R

/** The app's state, for a developer. */
class InnerTestActivity : BaseVpnActivity() {
    override fun getLayoutId() = R.layout.activity_inner_test

    override fun initView() {
        findViewById<TextView>(R.id.tv_inner).text = "VPN state: ${app.vpnManager.state}\n" +
            "Servers: ${app.vpnCache.allVpnServerList.size}\nVIP: ${isVipUser()}\n" +
            "Version: ${AppVersion.versionName()}"
    }
}
