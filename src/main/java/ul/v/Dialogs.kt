/*
 * Builds the alert dialogs of the connect flow from fixed English text. Each button either just
 * closes the dialog or hands off to MainActivity or to an ad placement.
 */
package ul.v

import android.app.Activity

import androidx.appcompat.app.AlertDialog

import com.MainActivity
import com.gulman.bean.VpnServerBean

import corall.base.app.BaseApp

import ultra.disco.unk.door.R

class ConnectingDialog(activity: Activity) : AlertDialog(activity) {
    init {
        setMessage("Connecting to the server...")
    }
}

class DisconnectDialog(activity: MainActivity) : AlertDialog(activity) {
    init {
        setMessage("Disconnect from the VPN?")
        // The dialog needs a MainActivity rather than any Activity because this button calls its
        // autoDisconnect.
        setButton(BUTTON_POSITIVE, "Disconnect") { _, _ -> activity.autoDisconnect() }
        setButton(BUTTON_NEGATIVE, "Cancel") { _, _ -> }
    }
}

class PromptDialog(activity: Activity) : AlertDialog(activity) {
    init {
        setMessage("Free servers connect for a limited time: watch an ad to add more, or unlock a VIP server.")
        setButton(BUTTON_POSITIVE, "OK") { _, _ -> }
    }
}

class UnlockServerDialog(activity: Activity, server: VpnServerBean) : AlertDialog(activity) {
    init {
        setMessage("${server.name} is a VIP server. Watch an ad to unlock it.")
        // Watch calls loadAd on UNLOCK_SERVER and does nothing else here.
        setButton(BUTTON_POSITIVE, "Watch") { _, _ -> AdPlace.UNLOCK_SERVER.loadAd() }
        setButton(BUTTON_NEGATIVE, "Cancel") { _, _ -> }
        // Fires on every dismissal, whether by Watch, by Cancel or by back, so this message alone
        // does not tell those cases apart.
        setOnDismissListener { BaseApp.currentApp().sendEmptyMessage(R.id.msg_unlock_dialog_dismiss) }
    }
}
