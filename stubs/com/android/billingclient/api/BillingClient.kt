// Stand-in for the Play Billing client: there is no store here, so it holds no purchase; only a test's
// own call adds one to testPurchases.
package com.android.billingclient.api

class BillingClient {
    companion object {
        /** The purchase types held; empty unless a test adds one. */
        val testPurchases = ArrayList<String>()
    }

    fun queryPurchases(type: String) = testPurchases.filter { it == type }
}
