/*
 * One line under the editor's identity panel: how many sections, chords and beats the song has,
 * its tempo and its rhythm pattern.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SongEditorSummary(song: HarmonettaSong) {
    Text(
        "${song.sections.size} sections  ·  ${song.steps.size} chords  ·  ${song.steps.sumOf { it.beats }} beats  ·  ${song.tempoBPM} BPM  ·  ${song.rhythmPattern.title}",
        color = HarmonettaColors.secondary,
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 4.dp),
    )
}
