/*
 * The process check and the version lookup read the app through BaseApp.currentApp; CipherConfig
 * only holds a shift value.
 */
package ultra.core

import android.app.Application

import corall.base.app.BaseApp

object ProcessUtil {
    fun isMainProcess() = Application.getProcessName() == BaseApp.currentApp().packageName
}

object CipherConfig {
    var keyShift = 0

    fun setShift(shift: Int) {
        keyShift = shift
    }
}

object AppVersion {
    fun versionName(): String = BaseApp.currentApp().run {
        // A null versionName gives an empty string.
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    }
}
