package ultra.core

import android.app.Application
import android.content.Context
import android.provider.Settings
import android.util.Base64

import corall.base.app.BaseApp

import ultra.disco.unk.door.R

object ProcessUtil {
    fun isMainProcess() = Application.getProcessName() == BaseApp.currentApp().packageName
}

object CipherConfig {
    var keyShift = 0

    fun setShift(shift: Int) {
        keyShift = shift
    }
}

object Base64Codec {
    fun decode(encoded: String): ByteArray = Base64.decode(encoded, Base64.DEFAULT)
}

object OverlayPermission {
    fun isGranted(context: Context) = Settings.canDrawOverlays(context)
}

object AppVersion {
    fun versionName(): String = BaseApp.currentApp().run {
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    }
}

object ViewIds {
    val tv_feedback = R.id.tv_feedback
}
