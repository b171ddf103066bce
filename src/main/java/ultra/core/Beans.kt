/*
 * Holds named modules and the stores backed by preferences. AppBeanManager owns one
 * RocketSharedPrefManager and one FloatWindowManager. RocketSharedPrefManager keeps the connection
 * expiry in the rocket file, and every positive value also schedules an expiry message through
 * BaseApp. PrefsUtil and FlagStore reach their files through BaseApp.currentApp, so they work only
 * once the application has been created.
 */
package ultra.core

import android.content.Context
import android.content.SharedPreferences

import corall.base.app.BaseApp

import ultra.disco.unk.door.R

class ModuleEntry(val name: String, val module: Any) {
    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isEnabled() = enabled
}

open class BaseBeanManager

class AppBeanManager(app: BaseApp) : BaseBeanManager() {
    private val rocketSharedPrefManager = RocketSharedPrefManager(app)
    private val floatWindowManager = FloatWindowManager()

    fun getRocketSharedPrefManager() = rocketSharedPrefManager
    fun getFloatWindowManager() = floatWindowManager
}

/**
 * Looked up again on every call, in the named private preferences file.
 */
private fun prefs(name: String): SharedPreferences =
    BaseApp.currentApp().getSharedPreferences(name, Context.MODE_PRIVATE)

class RocketSharedPrefManager(private val app: BaseApp) {
    private val prefs = app.getSharedPreferences("rocket", Context.MODE_PRIVATE)

    fun getExpireTime() = prefs.getLong("expire_time", 0L)

    /** A time above 0 also schedules msg_app_vpn_connect_expire, with that time as payload, for that time. */
    fun setExpireTime(time: Long) {
        prefs.edit().putLong("expire_time", time).apply()
        if (time > 0) {
            // The delay is the target time minus now, so an expiry 60 minutes ahead waits
            // 3_600_000 ms. A time already past gives a negative delay, and the handler runs that
            // message as soon as it can. Earlier messages are not cancelled, so each call adds one
            // more.
            app.sendMessageDelayed(AppMessage(R.id.msg_app_vpn_connect_expire, time), time - System.currentTimeMillis())
        }
    }

    fun getFloatWindowFlag(default: Boolean) = prefs.getBoolean("float_window", default)

    fun setFloatWindowFlag(on: Boolean) = prefs.edit().putBoolean("float_window", on).apply()
}

object PrefsUtil {
    fun getLong(key: String, default: Long) = prefs("prefs").getLong(key, default)

    fun putLong(key: String, value: Long) = prefs("prefs").edit().putLong(key, value).apply()
}

object FlagStore {
    /**
     * Returns the object itself, so callers may use either form.
     */
    fun getInstance() = this

    fun getBoolean(key: String, default: Boolean) = prefs("flags").getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs("flags").edit().putBoolean(key, value).apply()
}
