package com.quanevo.bfg.placeholder.billing

import android.app.Activity
import android.util.Log

/**
 * Stand-in for the YooKassa payment service (not served): no payment can be made here, so every
 * checkout answers unpaid. Only a test may set [paymentIdForTest] to have one checkout paid.
 */
object YooKassaCheckout {
    @JvmStatic
    var paymentIdForTest: String? = null

    fun pay(activity: Activity, item: StoreItem, onResult: (paymentId: String?) -> Unit) {
        Log.d("YooKassa", "checkout " + item.productId + " " + item.price)
        val paymentId = paymentIdForTest
        paymentIdForTest = null
        onResult(paymentId)
    }
}
