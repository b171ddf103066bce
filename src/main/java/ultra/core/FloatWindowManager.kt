/*
 * Adds a single overlay button labelled VPN to the window manager, at most once for each manager.
 */
package ultra.core

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/** A small overlay over other apps; a tap opens the screen that VpnManager.init was given. */
class FloatWindowManager {
    var view: View? = null
        private set

    fun show(context: Context) {
        // After the first call, later calls return at once; nothing here ever removes the view.
        if (view != null) return
        val button = TextView(context)
        button.text = "VPN"
        button.setTextColor(Color.WHITE)
        button.setBackgroundColor(0xFF1565C0.toInt())
        button.setPadding(24, 12, 24, 12)
        button.setOnClickListener {
            // Nothing opens if VpnManager.init was never called.
            val activity = VpnManager.launchActivity ?: return@setOnClickListener
            context.startActivity(Intent(context, activity.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // TYPE_APPLICATION_OVERLAY needs the permission to draw over other apps, which
        // StartupHelper asks for. FLAG_NOT_FOCUSABLE lets key input go on reaching the window
        // below.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        )
        context.getSystemService(WindowManager::class.java).addView(button, params)
        view = button
    }
}
