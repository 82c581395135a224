/*
 * The control under the editor's rows that appends a new section.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only picks the label, based on whether the song has any sections. Creating the section is left
 * entirely to onAddSection.
 */
@Composable
internal fun SongEditorFooter(song: HarmonettaSong, onAddSection: () -> Unit) {
    // The wording changes from "Add First Section" to "Add Section" once at least one section
    // exists.
    Text(
        if (song.sections.isEmpty()) "＋  Add First Section" else "＋  Add Section",
        color = HarmonettaColors.brass,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.clickable(onClick = onAddSection).padding(10.dp),
    )
}
