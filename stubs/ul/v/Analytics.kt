// Stand-in for the analytics SDK's event log: analytics services are not rebuilt here; it logs.
package ul.v

import android.content.Context
import android.util.Log

object Analytics {
    fun get(context: Context) = this

    fun logEvent(name: String) {
        Log.i("Analytics", name)
    }
}
