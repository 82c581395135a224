/*
 * Tests of the tip dialog: opening and closing it from the main header while Google Play Billing
 * answers "unavailable", and the store's answers to a bought, cancelled, failed or pending tip,
 * driven through its listeners.
 */
package com.quareto.harmonettamap

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SupportDialogTest {
    /** Runs what a test left queued, so that later tests' screens keep updating. */
    @After
    fun drain() = AppDriver.drain()

    private val title = "SUPPORT HARMONETTA MAP"
    private val unavailable = "Tips are unavailable: Google Play billing could not be reached."

    @Test
    fun openSeeTiersAndClose() {
        val app = AppDriver()
        try {
            app.click("Support Harmonetta Map")
            val texts = app.allTexts()
            assertTrue(texts.toString(), texts.containsAll(TipTier.all.map { it.title } + unavailable))
            assertEquals(TipTier.all.size, texts.count { it == "—" })
            assertFalse(texts.toString(), "Contacting Google Play…" in texts)
            // Every tier is dimmed and refuses taps: no product details came.
            val rows = app.nodes().filter { node -> TipTier.all.any { it.title in with(app) { node.texts() } } }
            assertTrue(rows.isNotEmpty() && rows.all { SemanticsProperties.Disabled in it.config })

            app.click("DONE")
            assertFalse(app.has(title))

            app.click("Support Harmonetta Map")
            assertTrue(app.has(title))
            val dialogWindow = app.attachedRoots().last().view.rootView
            dialogWindow.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            dialogWindow.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            app.settle()
            assertFalse(app.has(title))
            assertTrue(app.has("Tap a key or shared corner"))
        } finally {
            app.close()
        }
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun purchase(state: Int) = Purchase(
        """{"orderId":"GPA.1","packageName":"com.quareto.harmonettamap","productId":"tip_small","purchaseTime":1,"purchaseState":$state,"purchaseToken":"token-1"}""",
        "",
    )

    @Test
    fun purchaseAnswers() {
        val store = TipStore(RuntimeEnvironment.getApplication())
        try {
            assertFalse(store.isLoading)
            assertEquals(unavailable, store.message)
            assertEquals("—", store.priceFor(TipTier.all.first()))

            // A bought tip is consumed; here the disconnected client refuses the consume.
            store.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase(0)))
            assertEquals("The tip could not be completed.", store.message)
            // Play's answer that the consume succeeded thanks the user.
            store.onConsumeResponse(result(BillingResponseCode.OK), "token-1")
            assertTrue(store.message!!.startsWith("Thank you"))

            store.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase(4)))
            assertEquals("Your tip is pending.", store.message)
            store.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
            assertEquals("Tip cancelled.", store.message)
            store.onPurchasesUpdated(result(BillingResponseCode.ERROR), null)
            assertEquals("The tip did not go through.", store.message)
        } finally {
            store.close()
        }
    }
}
