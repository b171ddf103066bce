/*
 * Holds small helpers: a flag drawable looked up by country code, a duration formatter, and a
 * start-up step for the overlay permission. StartupHelper reports the permission as it stood when
 * called. It also schedules msg_app_overlay_permission_delay three seconds later, whether or not
 * it opened the settings screen.
 */
package ul.v

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import corall.base.app.BaseApp

import java.util.Locale

import ultra.core.AppMessage
import ultra.core.DataCallback
import ultra.core.RocketSharedPrefManager

import ultra.disco.unk.door.R

object FlagUtils {
    /**
     * Matching is exact and case-sensitive, so "US" or null falls through to flag_default.
     */
    fun getFlagRes(code: String?) = when (code) {
        "us" -> R.drawable.flag_us
        "de" -> R.drawable.flag_de
        "jp" -> R.drawable.flag_jp
        "sg" -> R.drawable.flag_sg
        else -> R.drawable.flag_default
    }
}

object TimeFormatter {
    /** Milliseconds as "hh:mm:ss". */
    fun format(ms: Long): String {
        val s = ms / 1000
        // Example: 3_725_000 ms is 3725 s, shown as 01:02:05. Hours do not wrap at 24, so 90_000 s
        // shows 25:00:00.
        return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }
}

/** Asks for the overlay permission when it is missing; the app shows the float window once it is there. */
class StartupHelper(private val activity: Activity, private val settings: RocketSharedPrefManager) {
    fun start(callback: DataCallback<Any>?) {
        val granted = Settings.canDrawOverlays(activity)
        // The stored float_window flag defaults to true, so a user who never set it is sent to the
        // settings screen.
        if (!granted && settings.getFloatWindowFlag(true)) {
            val uri = Uri.parse("package:" + activity.packageName)
            activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri))
        }
        // Sent after a delay, so that a permission given on the settings screen counts.
        BaseApp.currentApp().sendMessageDelayed(AppMessage(R.id.msg_app_overlay_permission_delay, null), 3000)
        // Reports the value read before any settings screen opened, so a grant made there does not
        // show in this callback.
        callback?.onData(granted)
    }
}
