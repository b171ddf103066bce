// Stand-in for the analytics SDK's tracker: analytics services are not rebuilt here; it logs.
package ultra.core

import android.app.Application
import android.util.Log

object Tracker {
    fun getInstance() = this

    fun init(app: Application, debug: Boolean) {
        Log.i("Tracker", "init ${app.packageName}, debug $debug")
    }
}
