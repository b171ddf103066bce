/*
 * Passes subscription results to a single listener. queryPurchases builds a BillingClient, reports
 * it as set up, then reports whether it holds any purchase of the given type.
 */
package ultra.core

import com.android.billingclient.api.BillingClient

interface BillingListener {
    fun onSubscriptionChecked(z: Boolean)
    fun onSetupFinished(billingClient: BillingClient)
    fun onError(i: Int)
    fun onPurchaseCanceled()
    fun onDisconnected()
    fun onPurchaseSuccess()
}

object BillingHelper {
    /**
     * setListener replaces any earlier listener. With none set, both reports are skipped, but the
     * query still runs.
     */
    private var listener: BillingListener? = null

    fun setListener(listener: BillingListener) {
        this.listener = listener
    }

    /** Reports the set-up, then whether any purchase of this type is held. */
    fun queryPurchases(type: String) {
        val client = BillingClient()
        listener?.onSetupFinished(client)
        listener?.onSubscriptionChecked(client.queryPurchases(type).isNotEmpty())
    }
}
