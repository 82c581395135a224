/*
 * Builds the chord-shape navigator panel as a stateless composable: the caller passes in the
 * chord, the current voicing, the shape count and the last-played text, and every tap goes back
 * out through the three callbacks. The compact flag only tightens padding and spacing, so the same
 * layout fits smaller space.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Voicing navigator: the previous and next shape controls, the browse area with the chord
// name and the voicing summary, and the line of the last played chord.
@Composable
private fun VoicingNavigator(
    chord: ChordSelection,
    voicing: HarmonettaVoicing?,
    count: Int,
    noteStyle: NoteNameStyle,
    lastPlayed: String,
    compact: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onBrowse: () -> Unit,
) {
    // Compact mode uses 8dp vertical padding and 4dp spacing instead of 11dp and 6dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .instrumentPanel()
            .padding(horizontal = 14.dp, vertical = if (compact) 8.dp else 11.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clickable comes before the padding, so the whole 44dp square takes taps while
            // the arrow is drawn in the inner 26dp (44 minus 9 on each side).
            Icon(
                Icons.Default.KeyboardArrowLeft,
                "Previous shape",
                Modifier.size(44.dp).clickable(onClick = onPrevious).padding(9.dp),
                HarmonettaColors.brass,
            )
            // The weight gives this column all the width left between the two 44dp arrows, and a
            // tap anywhere in it, on the name or the summary, calls onBrowse.
            Column(
                Modifier.weight(1f).clickable(onClick = onBrowse),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    chord.displayName(noteStyle),
                    color = HarmonettaColors.text,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // With no voicing, the summary and the browse hint are both left out, but the
                // column still calls onBrowse when tapped.
                if (voicing == null) {
                    Text("No shape found", color = HarmonettaColors.secondary, fontSize = 12.sp)
                } else {
                    // The touch count sets the word form, so a count of 1 reads "1 touch" and a
                    // count of 3 reads "3 touches".
                    val touches = HarmonettaLayout.touchCount(voicing)
                    // The summary is kept to one line so the panel height does not change from
                    // shape to shape.
                    Text(
                        "${HarmonettaLayout.locationLabel(voicing)}  ·  " +
                            "$touches ${if (touches == 1) "touch" else "touches"}  ·  " +
                            "${HarmonettaLayout.pitchesFor(voicing).size} notes",
                        color = HarmonettaColors.secondary,
                        fontSize = 9.sp,
                        maxLines = 1,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Layers,
                            null,
                            Modifier.size(11.dp),
                            HarmonettaColors.brass.copy(alpha = 0.82f),
                        )
                        Text(
                            "  Browse $count shapes",
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = HarmonettaColors.brass.copy(alpha = 0.82f),
                            letterSpacing = 0.35.sp,
                        )
                    }
                }
            }
            // This control is sized like the left arrow, which keeps the browse column centred
            // between them.
            Icon(
                Icons.Default.KeyboardArrowRight,
                "Next shape",
                Modifier.size(44.dp).clickable(onClick = onNext).padding(9.dp),
                HarmonettaColors.brass,
            )
        }
        // A long last-played line is cut to one line with an ellipsis, so it never pushes the
        // panel taller.
        Text(
            lastPlayed,
            color = HarmonettaColors.secondary,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
