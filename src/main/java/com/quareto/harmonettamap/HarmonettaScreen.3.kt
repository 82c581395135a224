/*
 * Lays out the main screen's top control block: a header, a root-key picker, a chord-quality
 * picker, a bass-note menu and a round play button. The caller owns the chord and the style state
 * and passes them in, and every choice goes back out through a callback. Two flags pick one of
 * three layouts: the normal one, a compact landscape one with smaller sizes and gaps, and a
 * stacked landscape one where the quality picker gets its own row and the bass box stretches. The
 * only state kept here is whether the bass menu is open.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Never changes the chord itself, so a pick shows on screen only after the caller passes in a new
 * ChordSelection.
 */
@Composable
private fun MainTopControls(
    noteStyle: NoteNameStyle,
    keyboardNoteStyle: NoteNameStyle,
    chord: ChordSelection,
    selectedShape: HarmonettaVoicing?,
    onDisplayStyle: (NoteNameStyle) -> Unit,
    onKeyboardStyle: (NoteNameStyle) -> Unit,
    onSongs: () -> Unit,
    onScale: () -> Unit,
    onSupport: () -> Unit,
    onRoot: (PitchClass) -> Unit,
    onQuality: (ChordQuality) -> Unit,
    onBass: (PitchClass?) -> Unit,
    onPlay: () -> Unit,
    compactLandscape: Boolean = false,
    stackedLandscape: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // One height drives both pickers, the bass box and the play button, so the controls line up:
    // 40dp in compact landscape and 50dp otherwise.
    val pickerHeight = if (compactLandscape) 40.dp else 50.dp
    // In stacked mode SpaceBetween spreads the children over the column's full height. Otherwise
    // they sit packed with a fixed gap of 3dp (compact) or 7dp.
    Column(
        modifier = modifier,
        verticalArrangement = if (stackedLandscape) Arrangement.SpaceBetween else Arrangement.spacedBy(if (compactLandscape) 3.dp else 7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // compact is false whenever stacked is true, so with both flags set the header uses the
        // stacked form but not the compact one, while the pickers below still take the 40dp
        // height.
        Header(
            noteStyle,
            keyboardNoteStyle,
            onDisplayStyle,
            onKeyboardStyle,
            onSongs,
            onScale,
            onSupport,
            stacked = stackedLandscape,
            compact = compactLandscape && !stackedLandscape
        )
        MechanicalKeyPicker(chord.root, noteStyle, pickerHeight, onRoot)
        if (stackedLandscape) {
            // The quality picker is placed exactly once: here as a full-width row when stacked, or
            // inside the row below otherwise.
            MechanicalChordPicker(chord.quality, Modifier.fillMaxWidth(), pickerHeight, onQuality = onQuality)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!stackedLandscape) {
                // Shares the row by weight with the fixed-size bass box and play button.
                MechanicalChordPicker(chord.quality, Modifier.weight(1f), pickerHeight, compactLandscape, onQuality)
            }
            // Remembered only while this composable stays in the tree. It is cleared when the menu
            // is dismissed and after every pick.
            var bassMenu by remember { mutableStateOf(false) }
            // When stacked, the bass box takes the row's free width beside the play button.
            // Otherwise it is a square of pickerHeight.
            Box(modifier = if (stackedLandscape) Modifier.weight(1f) else Modifier, contentAlignment = Alignment.TopStart) {
                Column(
                    modifier = (if (stackedLandscape) Modifier.fillMaxWidth().height(pickerHeight) else Modifier.size(pickerHeight))
                        .background(
                            HarmonettaColors.panel,
                            RoundedCornerShape(15.dp),
                        )
                        .border(1.dp, HarmonettaColors.hairline, RoundedCornerShape(15.dp))
                        .clickable {
                            bassMenu = true
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("BASS", color = HarmonettaColors.brass, fontSize = (if (compactLandscape) 7 else 8).sp, fontWeight = FontWeight.Bold)
                    // Shows "/—" when the chord has no bass note.
                    Text(chord.bass?.displayName(noteStyle) ?: "/—", color = HarmonettaColors.text, fontSize = (if (compactLandscape) 11 else 12).sp, maxLines = 1)
                }
                DropdownMenu(expanded = bassMenu, onDismissRequest = { bassMenu = false }) {
                    // Sends null, which clears the bass rather than picking a note.
                    DropdownMenuItem(text = { Text("None") }, onClick = { onBass(null); bassMenu = false })
                    // Lists every PitchClass entry in its declared order, named in the current
                    // display style.
                    PitchClass.entries.forEach { note ->
                        DropdownMenuItem(
                            text = {
                                Text(note.displayName(noteStyle))
                            },
                            onClick = { onBass(note); bassMenu = false },
                        )
                    }
                }
            }
            // Clicks are turned off while selectedShape is null, but the button looks the same
            // either way.
            Box(
                modifier = Modifier
                    .size(pickerHeight)
                    .shadow(
                        10.dp,
                        CircleShape,
                        spotColor = HarmonettaColors.brass.copy(alpha = .28f),
                        ambientColor = HarmonettaColors.brass.copy(alpha = .28f),
                    )
                    .background(HarmonettaColors.brass, CircleShape)
                    .clickable(enabled = selectedShape != null, onClick = onPlay),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Play selected shape", modifier = Modifier.size(29.dp), tint = HarmonettaColors.background)
            }
        }
    }
}
