/*
 * Sells the tips through Google Play Billing and exposes the outcome as Compose state. The
 * constructor connects at once; once connected it queries every TipTier as a one-time product and
 * keeps the details it gets. purchase launches Play's billing flow; a bought tip is consumed, so it
 * can be given again, and then thanked. Any other outcome leaves a muted message. close() ends the
 * connection.
 */
package com.quareto.harmonettamap

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.ProductDetails

class TipStore(context: Context) : PurchasesUpdatedListener, ConsumeResponseListener {
    // The state comes before the connection: the setup callback may answer inside the constructor.
    var products by mutableStateOf(emptyMap<String, ProductDetails>())
        private set
    var isLoading by mutableStateOf(true)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    private val client = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    init {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) queryProducts()
                else finishLoading("Tips are unavailable: Google Play billing could not be reached.")
            }

            override fun onBillingServiceDisconnected() = finishLoading("Lost the connection to Google Play.")
        })
    }

    private fun queryProducts() {
        val productList = TipTier.all.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it.id)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build()) { result, details ->
            products = details.associateBy { it.productId }
            finishLoading(if (result.responseCode == BillingClient.BillingResponseCode.OK && details.isNotEmpty()) null else "Tips are unavailable right now.")
        }
    }

    private fun finishLoading(status: String?) {
        isLoading = false
        message = status
    }

    /** The tier's price as Google Play formats it, or a dash until it is known. */
    fun priceFor(tier: TipTier): String = products[tier.id]?.oneTimePurchaseOfferDetails?.formattedPrice ?: "—"

    fun purchase(activity: Activity, tier: TipTier) {
        val details = products[tier.id] ?: return
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
            .build()
        val result = client.launchBillingFlow(activity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) message = "The tip could not be started."
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> purchases.orEmpty().forEach { purchase ->
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(), this)
                } else {
                    message = "Your tip is pending."
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> message = "Tip cancelled."
            else -> message = "The tip did not go through."
        }
    }

    override fun onConsumeResponse(result: BillingResult, purchaseToken: String) {
        message = if (result.responseCode == BillingClient.BillingResponseCode.OK) "Thank you for supporting Harmonetta Map!"
        else "The tip could not be completed."
    }

    fun close() = client.endConnection()
}
