/*
 * Draws a fixed legend strip for the map: a pentagon icon beside "Key = note", a filled circle
 * beside "Junction = chord", then two one-line captions about major and minor shapes and tapping.
 * It takes no parameters and holds no state, and it takes every color from HarmonettaColors.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pentagon
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun InstructionStrip() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // Puts the two legend entries side by side, 15dp apart, and the parent Column centers them
        // as a group.
        Row(horizontalArrangement = Arrangement.spacedBy(15.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Pentagon, null, modifier = Modifier.size(15.dp), tint = HarmonettaColors.secondary)
                // Leading spaces in the string, not padding, set the gap between each label and
                // its symbol.
                Text("  Key = note", color = HarmonettaColors.secondary, fontSize = 11.sp)
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // A 14dp circle filled by background stands in for an icon.
                Box(Modifier.size(14.dp).background(HarmonettaColors.secondary, CircleShape))
                Text("  Junction = chord", color = HarmonettaColors.secondary, fontSize = 11.sp)
            }
        }
        // With maxLines = 1 at 9sp, each caption stays on a single line.
        Text(
            "Recessed junctions = major  ·  Raised pick corners = minor",
            color = HarmonettaColors.secondary, fontSize = 9.sp, textAlign = TextAlign.Center, maxLines = 1
        )
        Text(
            "Tap any junction to move this chord to its nearest shape",
            color = HarmonettaColors.brass.copy(alpha = .86f), fontSize = 9.sp, textAlign = TextAlign.Center, maxLines = 1
        )
    }
}
