// Stand-in for the ad SDK's module: ad services are not rebuilt here. It logs the configuration it is
// given; AdPlace loads succeed only while this module is registered enabled, which UltraApp doesn't do.
package corall.ad

import android.app.Application
import android.util.Log

import corall.base.app.BaseApp

class AdsModule(private val app: Application, private val name: String) {
    companion object {
        fun isEnabled() = BaseApp.currentApp().modules.any { it.module is AdsModule && it.isEnabled() }
    }

    class Builder {
        val values = HashMap<String, Any>()

        fun setChannel(channel: String) = apply { values["channel"] = channel }
        fun setCloudUrl(url: String) = apply { values["cloudUrl"] = url }
        fun setAutoLoad(autoLoad: Boolean) = apply { values["autoLoad"] = autoLoad }
        fun setKeyShift(shift: Int) = apply { values["keyShift"] = shift }
        fun setTestMode(testMode: Boolean) = apply { values["testMode"] = testMode }
        fun setMediationAppId(id: String) = apply { values["mediationAppId"] = id }
        fun setAdmobAppId(id: String) = apply { values["admobAppId"] = id }
    }

    fun configure(builder: Builder) {
        Log.i("AdsModule", "$name of ${app.packageName}: ${builder.values.keys}")
    }
}
