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
    val beats = song.steps.sumOf { it.beats }
    Text(
        "${song.sections.size} ${if (song.sections.size == 1) "section" else "sections"}  ·  " +
            "${song.steps.size} ${if (song.steps.size == 1) "chord" else "chords"}  ·  " +
            "$beats ${if (beats == 1) "beat" else "beats"}  ·  ${song.tempoBPM} BPM  ·  ${song.rhythmPattern.title}",
        color = HarmonettaColors.secondary,
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 4.dp),
    )
}
