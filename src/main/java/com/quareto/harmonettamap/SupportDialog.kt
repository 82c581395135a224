/*
 * Shows a modal tip dialog that lists every TipTier with its price and starts a purchase when a
 * row is tapped. SupportDialog creates one TipStore while it is in composition and reads its
 * products, isLoading and message to build the screen. It closes the store when it leaves the
 * composition. TipRow draws a single tier as a clickable row. Tapping DONE or dismissing the
 * dialog only calls onDismiss. The caller must then stop composing SupportDialog for it to close,
 * which is what triggers store.close().
 */
package com.quareto.harmonettamap

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

@Composable
fun SupportDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The safe cast gives null when the composition's context is not itself an Activity, for
    // example a wrapping context. In that case every tier row is disabled and taps do nothing.
    val activity = context as? Activity
    // remember keeps the same TipStore across recompositions. A new store is created only when the
    // dialog enters composition again, and DisposableEffect pairs each one with a close call.
    val store = remember { TipStore(context) }
    // Release the billing store when the dialog leaves the composition.
    DisposableEffect(store) { onDispose { store.close() } }

    // onDismissRequest fires on back press or an outside tap. It shares the same callback as the
    // DONE label, so both paths close the dialog the same way.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(HarmonettaColors.panel, RoundedCornerShape(28.dp))
                .border(1.dp, HarmonettaColors.hairline, RoundedCornerShape(28.dp))
                .verticalScroll(rememberScrollState())
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // The weight takes all width left after DONE, which pins the DONE label to the
                // right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "SUPPORT HARMONETTA MAP",
                        color = HarmonettaColors.brass,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.7.sp,
                    )
                    Text(
                        "Leave an optional tip",
                        color = HarmonettaColors.text,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    "DONE",
                    modifier = Modifier
                        .clickable(onClick = onDismiss)
                        .padding(8.dp),
                    color = HarmonettaColors.brass,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            Box(
                modifier = Modifier
                    .size(70.dp)
                    .background(HarmonettaColors.brass.copy(alpha = 0.11f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Favorite,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = HarmonettaColors.brass,
                )
            }

            Text(
                "Harmonetta Map remains fully available to everyone. Tips simply help support its continued development.",
                color = HarmonettaColors.secondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            // The index only picks the icon: the first tier gets a coffee cup and every later tier
            // gets a star.
            TipTier.all.forEachIndexed { index, tier ->
                // A tier can only be bought from an Activity once its product details are loaded.
                val enabled = activity != null && store.products[tier.id] != null
                TipRow(
                    tier = tier,
                    price = store.priceFor(tier),
                    icon = if (index == 0) Icons.Default.Coffee else Icons.Default.Star,
                    enabled = enabled,
                    onClick = { activity?.let { store.purchase(it, tier) } },
                )
            }

            // While loading, the progress row replaces the status message. A message is shown only
            // once loading has finished.
            if (store.isLoading) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = HarmonettaColors.brass,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Contacting Google Play…",
                        color = HarmonettaColors.secondary,
                        fontSize = 11.sp,
                    )
                }
            } else {
                // A null message leaves this area empty.
                store.message?.let { message ->
                    Text(
                        message,
                        // Thank-you messages are highlighted; other status messages stay muted.
                        color = if (message.startsWith("Thank")) HarmonettaColors.brass else HarmonettaColors.secondary,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            Text(
                "Tips are optional consumable purchases. No features are unlocked.",
                color = HarmonettaColors.secondary.copy(alpha = 0.72f),
                fontSize = 9.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Draws one tier as a fixed-height row: icon, title filling the spare width, then price on the
 * right. The enabled flag both blocks taps and dims the title and price text to 55% alpha, while
 * the icon keeps its full brass tint.
 */
@Composable
private fun TipRow(
    tier: TipTier,
    price: String,
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(HarmonettaColors.background.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .border(1.dp, HarmonettaColors.hairline, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = HarmonettaColors.brass)
        Text(
            tier.title,
            modifier = Modifier.weight(1f),
            color = HarmonettaColors.text.copy(alpha = if (enabled) 1f else 0.55f),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            price,
            color = HarmonettaColors.text.copy(alpha = if (enabled) 1f else 0.55f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
