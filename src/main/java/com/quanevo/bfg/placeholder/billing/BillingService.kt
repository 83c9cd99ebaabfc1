package com.quanevo.bfg.placeholder.billing

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.quanevo.bfg.placeholder.GameActivity

/**
 * Purchases through Google Play Billing. Results of unlock purchases reach the engine through
 * GameActivity.nativeCheckPurchase; a paid in-game store item calls back its caller.
 */
class BillingService(private val activity: GameActivity) : ActivityObserver(), PurchasesUpdatedListener {
    private val TAG = "BillingService"
    private var client: BillingClient? = null
    private var pendingSku: String? = null
    /** Store items asked for, until Play delivers them (a pending payment may come later). */
    private val storeItemCallbacks = HashMap<String, (String, String) -> Unit>()

    override fun onCreate() {
        client = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
    }

    override fun onDestroy() {
        client?.endConnection()
    }

    private fun whenConnected(onFailed: (Int) -> Unit, action: (BillingClient) -> Unit) {
        val billingClient = client ?: return onFailed(BillingResponseCode.SERVICE_DISCONNECTED)
        if (billingClient.isReady) {
            return action(billingClient)
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                Log.d(TAG, "setup: " + result.responseCode + " " + result.debugMessage)
                if (result.responseCode == BillingResponseCode.OK) action(billingClient) else onFailed(result.responseCode)
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun failed(sku: String): (Int) -> Unit = { code ->
        if (pendingSku == sku) pendingSku = null
        activity.nativeCheckPurchase(code, arrayOf(sku))
    }

    /** Starts Play's purchase flow for the product; its outcome reaches onPurchasesUpdated. */
    fun purchase(sku: String, payload: String) {
        pendingSku = sku
        val onFailed = failed(sku)
        whenConnected(onFailed) { billingClient ->
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku).setProductType(ProductType.INAPP).build()
            val query = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
            billingClient.queryProductDetailsAsync(query) { result, details ->
                val productDetails = details.productDetailsList.firstOrNull()
                if (result.responseCode != BillingResponseCode.OK) {
                    onFailed(result.responseCode)
                } else if (productDetails == null) {
                    onFailed(BillingResponseCode.ITEM_UNAVAILABLE)
                } else {
                    val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()
                    )).build()
                    val launched = billingClient.launchBillingFlow(activity, flow)
                    if (launched.responseCode != BillingResponseCode.OK) onFailed(launched.responseCode)
                }
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode != BillingResponseCode.OK || purchases == null) {
            pendingSku?.let { failed(it)(result.responseCode) }
            return
        }
        pendingSku = null
        for (purchase in purchases) {
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            val storeItems = purchase.products.filter { storeItemCallbacks.containsKey(it) }
            for (sku in storeItems) {
                storeItemCallbacks.remove(sku)?.invoke(purchase.purchaseToken, purchase.originalJson)
            }
            if (storeItems.isNotEmpty()) {
                consumeToken(purchase.purchaseToken)
                continue
            }
            activity.nativeCheckPurchase(BillingResponseCode.OK, purchase.products.toTypedArray())
            if (!purchase.isAcknowledged) {
                client?.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                ) { Log.d(TAG, "acknowledged: " + it.responseCode) }
            }
        }
    }

    private fun consumeToken(token: String) {
        client?.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build()) { result, _ ->
            Log.d(TAG, "consumed: " + result.responseCode)
        }
    }

    /** Consumes the player's owned purchase of the product, when there is one. */
    fun consume(sku: String) {
        whenConnected({ Log.d(TAG, "consume $sku: $it") }) { billingClient ->
            val query = QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()
            billingClient.queryPurchasesAsync(query) { _, owned ->
                owned.filter { sku in it.products }.forEach { consumeToken(it.purchaseToken) }
            }
        }
    }

    /** Items priced in roubles are paid through YooKassa, every other one through Google Play. */
    fun isNotForYooKassa(item: StoreItem): Boolean {
        val currency = item.currencySymbol.trim()
        return !(currency == "₽" || currency.equals("RUB", true) || item.price.contains("₽"))
    }

    fun purchaseInGameStoreItem(item: StoreItem, json: String, onComplete: (String, String) -> Unit) {
        if (isNotForYooKassa(item)) {
            storeItemCallbacks[item.productId] = onComplete
            purchase(item.productId, json)
        } else {
            YooKassaCheckout.pay(activity, item) { paymentId ->
                if (paymentId != null) {
                    onComplete(paymentId, paymentId)
                } else {
                    activity.nativeCheckPurchase(BillingResponseCode.USER_CANCELED, arrayOf(item.productId))
                }
            }
        }
    }
}
