/*
 * Holds the chord quality stepping logic and the arrow control that triggers it. The control only
 * reports taps through onClick, so the caller decides which offset to apply and updates the chosen
 * quality.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.enums.EnumEntries

// Steps through the chord qualities, wrapping around at both ends.
private fun offsetQuality(qualities: EnumEntries<ChordQuality>, quality: ChordQuality, offset: Int): ChordQuality {
    val index = qualities.indexOf(quality)
    // floorMod keeps the result non-negative, so with five qualities, index 0 and offset -1 give
    // 4, the last entry, where plain % would give -1.
    return qualities[Math.floorMod(index + offset, qualities.size)]
}

@Composable
private fun ChordStep(next: Boolean, controlHeight: Dp, onClick: () -> Unit) {
    // The tap area spans 38dp by the caller's height, much larger than the 19dp arrow it centres.
    Box(
        Modifier
            .width(38.dp)
            .height(controlHeight)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // next picks the right arrow, otherwise the left.
        Icon(
            if (next) Icons.Filled.KeyboardArrowRight else Icons.Filled.KeyboardArrowLeft,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = HarmonettaColors.brass
        )
    }
}
