/*
 * Shows the current server and live transfer rates, redrawing them every second through the base
 * activity's message handler. While no VPN is up, a connect button is shown. Tapping it returns
 * RESULT_OK with auto_con set to true to the screen that started this one, then closes.
 */
package com

import android.content.Intent
import android.view.View
import android.widget.TextView

import com.ultra.base.BaseVpnActivity

import ultra.disco.unk.door.R

/** ACTION 0 boosts, 1 tests the speed; both show the current server and the measured speeds. */
class SpeedBoostActivity : BaseVpnActivity() {
    override fun getLayoutId() = R.layout.activity_speed_boost

    override fun initView() {
        findViewById<TextView>(R.id.tv_speed_title).text =
            if (intent.getIntExtra("ACTION", 0) == 0) "Boost" else "Speed test"
        findViewById<TextView>(R.id.tv_name).text = app.vpnManager.currentServer.name
        val connect = findViewById<View>(R.id.btn_connect)
        connect.visibility = if (app.isVpnConnected()) View.GONE else View.VISIBLE
        connect.setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("auto_con", true))
            finish()
        }
        // Draws the speeds at once and starts the refresh loop; the id is simply passed back on
        // each round.
        onHandleMessage(R.id.msg_app_vpn_count_down)
    }

    override fun onHandleMessage(id: Int) {
        findViewById<TextView>(R.id.tv_speed_download).text = "Download: ${app.vpnManager.downloadSpeed} B/s"
        findViewById<TextView>(R.id.tv_speed_up).text = "Upload: ${app.vpnManager.uploadSpeed} B/s"
        // Reschedules with the same id, so the refresh keeps running until
        // BaseVpnActivity.onDestroy empties the handler. The first pass shows 0 B/s, because each
        // speed needs an earlier reading to compute a rate.
        sendMessageDelayed(1000, id)
    }
}
