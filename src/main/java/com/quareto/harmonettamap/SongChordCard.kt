/*
 * The card of one chord step: its shape on a small map and its name (a tap plays it), how far the
 * hand moves from the step before, buttons that step through the ranked shapes or open the shape
 * browser, the playback octave (low, middle, high) and a menu to move, duplicate or delete the
 * step. The playing step is outlined in brass; the compact layout drops the movement label and
 * the octave row.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one step from its inputs and sends every edit out through the callbacks, keeping only its
 * own menu-open flag. onShape and onMove get a delta of -1 or +1, and onOctave gets an offset in
 * semitones. Any wrapping or bounds checks on those deltas are left to the caller.
 */
@Composable
internal fun SongChordCard(
    step: SongChordStep,
    index: Int,
    choices: List<HarmonettaVoicing>,
    previous: HarmonettaVoicing?,
    noteStyle: NoteNameStyle,
    compact: Boolean,
    player: TonePlayer,
    isPlaying: Boolean,
    onOctave: (Int) -> Unit,
    onShape: (Int) -> Unit,
    onBrowse: () -> Unit,
    onDelete: () -> Unit,
    onDuplicate: () -> Unit,
    onMove: (Int) -> Unit,
) {
    // The shape shown is the choice whose id matches step.shapeId. If no choice matches,
    // SongShapeRanking.selected(step) is used instead. If that also yields null, both the small
    // map and the movement label are left out.
    val voicing = choices.firstOrNull { it.id == step.shapeId } ?: SongShapeRanking.selected(step)
    // Tapping the map or the name plays step.chord at the step's octave offset. Only the chord and
    // the offset are passed to the player, not the shape.
    val play = { player.play(step.chord, step.playbackOctaveOffset) }
    // Remembered per card, so each card's menu opens and closes on its own.
    val menu = remember { mutableStateOf(false) }
    // The border width and colour change together: 2dp brass for the playing step, 1dp hairline
    // otherwise.
    Row(
        Modifier.fillMaxWidth().background(HarmonettaColors.panel, RoundedCornerShape(14.dp))
            .border(if (isPlaying) 2.dp else 1.dp, if (isPlaying) HarmonettaColors.brass else HarmonettaColors.hairline, RoundedCornerShape(14.dp))
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The map is 66×44dp in the compact layout and 96×64dp in the full one.
        voicing?.let { MiniVoicingMap(step.chord, it, Modifier.size(if (compact) 66.dp else 96.dp, if (compact) 44.dp else 64.dp).clickable(onClick = play)) }
        Column(Modifier.weight(1f)) {
            Text(step.chord.displayName(noteStyle), color = HarmonettaColors.ivory, fontSize = if (compact) 16.sp else 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = play))
            // previous is passed through as given, so the first step of a song gets a null
            // previous shape.
            if (!compact && voicing != null) Text(SongShapeRanking.transitionLabel(previous, voicing), color = HarmonettaColors.secondary, fontSize = 11.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The left arrow only sends -1 and the right arrow +1. Which shape becomes current
                // is decided by the handler.
                Text("‹", color = HarmonettaColors.brass, fontSize = 18.sp, modifier = Modifier.clickable { onShape(-1) }.padding(horizontal = 8.dp, vertical = 4.dp))
                // indexOfFirst gives -1 when the shape id is not among the choices, and
                // coerceAtLeast(0) then shows it as the first. For example, a shape at index 2 of
                // 5 choices reads "Shape 3/5".
                Text("Shape ${choices.indexOfFirst { it.id == step.shapeId }.coerceAtLeast(0) + 1}/${choices.size}", color = HarmonettaColors.text, fontSize = 12.sp)
                Text("›", color = HarmonettaColors.brass, fontSize = 18.sp, modifier = Modifier.clickable { onShape(1) }.padding(horizontal = 8.dp, vertical = 4.dp))
                Text("Browse", color = HarmonettaColors.brass, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onBrowse).padding(6.dp))
            }
            // Offsets are in semitones: -12, 0 and +12. A button is highlighted only when it
            // equals step.playbackOctaveOffset exactly, so any other offset highlights none of
            // them.
            if (!compact) Row {
                listOf("LOW" to -12, "MID" to 0, "HIGH" to 12).forEach { (label, offset) ->
                    val chosen = step.playbackOctaveOffset == offset
                    Text(
                        label,
                        color = if (chosen) HarmonettaColors.background else HarmonettaColors.brass,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(end = 4.dp)
                            .background(if (chosen) HarmonettaColors.brass else HarmonettaColors.elevatedPanel, RoundedCornerShape(8.dp))
                            .clickable { onOctave(offset) }.padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
        }
        Box {
            Text("⋯", color = HarmonettaColors.brass, fontSize = 20.sp, modifier = Modifier.clickable { menu.value = true }.padding(8.dp))
            // Each item closes the menu before running its action.
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                // The explicit Pair type lets the list mix lambda literals with the function-typed
                // callback parameters.
                listOf<Pair<String, () -> Unit>>(
                    "Move Up" to { onMove(-1) },
                    "Move Down" to { onMove(1) },
                    "Duplicate" to onDuplicate,
                    "Delete" to onDelete,
                ).forEach { (label, action) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = { menu.value = false; action() })
                }
            }
        }
    }
}
