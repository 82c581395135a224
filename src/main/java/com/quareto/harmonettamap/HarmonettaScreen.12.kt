/*
 * Draws a one-row chord navigator for landscape layouts: arrow icons on each side step through
 * voicing shapes, and the centre text shows the chord name and where the current shape sits. It
 * keeps no state of its own, so every tap is handed to the caller's onPrevious, onNext or onBrowse
 * callback. The private instrumentPanel modifier supplies the panel's background and border.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * count is only shown when voicing is non-null, so a count with no matching shape is never
 * displayed.
 */
@Composable
private fun CompactLandscapeNavigator(
    chord: ChordSelection,
    voicing: HarmonettaVoicing?,
    count: Int,
    noteStyle: NoteNameStyle,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onBrowse: () -> Unit
) {
    // instrumentPanel comes before padding, so the background and border cover the full 56dp row
    // while the content is inset 4dp on each side.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .instrumentPanel()
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // clickable sits between size and padding, so the whole 36dp box takes taps while the
        // glyph is drawn 24dp wide (36 minus 2 × 6).
        Icon(
            imageVector = Icons.Filled.KeyboardArrowLeft,
            contentDescription = "Previous shape",
            tint = HarmonettaColors.brass,
            modifier = Modifier
                .size(36.dp)
                .clickable(onClick = onPrevious)
                .padding(6.dp)
        )
        // weight(1f) gives the column all the width left after the two 36dp arrows, making the
        // whole text area one target that opens browsing.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onBrowse),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Single-line ellipsis keeps both lines within 17sp + 11sp = 28sp, so long chord names
            // can't grow past the fixed 56dp height.
            Text(
                text = chord.displayName(noteStyle),
                color = HarmonettaColors.text,
                fontSize = 14.sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // With no voicing, the location label and shape count are replaced by a plain fallback
            // message.
            Text(
                text = voicing?.let {
                    "${HarmonettaLayout.locationLabel(it)}  \u00b7  Browse ${count} shapes"
                } ?: "No shape found",
                color = HarmonettaColors.brass,
                fontSize = 8.sp,
                lineHeight = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Mirrors the left arrow, with the same inset and hit area.
        Icon(
            imageVector = Icons.Filled.KeyboardArrowRight,
            contentDescription = "Next shape",
            tint = HarmonettaColors.brass,
            modifier = Modifier
                .size(36.dp)
                .clickable(onClick = onNext)
                .padding(6.dp)
        )
    }
}

// Translucent rounded panel with a hairline border.
private fun Modifier.instrumentPanel(): Modifier =
    background(HarmonettaColors.panel.copy(alpha = 0.94f), RoundedCornerShape(24.dp))
        .border(1.dp, HarmonettaColors.hairline, RoundedCornerShape(24.dp))
