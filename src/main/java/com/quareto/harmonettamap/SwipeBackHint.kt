/*
 * The last line of the editor's list: how to leave it.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Drawn at 40% of the secondary colour, centred across the full width, with 18dp above and below
 * to set it apart from the final row.
 */
@Composable
internal fun SwipeBackHint() {
    Text(
        "Swipe back to leave the editor",
        color = HarmonettaColors.secondary.copy(alpha = 0.4f),
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
    )
}
