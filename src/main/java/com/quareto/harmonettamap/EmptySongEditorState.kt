/*
 * What the editor shows for a song with neither sections nor chords.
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
 * Takes no parameters, so the message, colour and layout are fixed, and the caller decides when a
 * song counts as empty.
 */
@Composable
internal fun EmptySongEditorState() {
    // Fills the width and pads 24dp on every side, so the centred text sits clear of the edges.
    Text(
        "No sections yet. Add a section or a progression.",
        color = HarmonettaColors.secondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
    )
}
