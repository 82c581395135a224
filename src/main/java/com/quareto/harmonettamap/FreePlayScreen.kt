/*
 * Renders a free-play mode in two forms: a compact control card with an expand action, and a
 * full-screen view holding the header, a chord label, a touch keyboard and pitch buttons. The
 * caller owns all state (the octave offset, the held key ids and the recognized chord text), and
 * these composables only draw it and forward taps and touches through callbacks. Both forms share
 * the pitch button row, which reports one of three fixed offsets. The expanded view picks a
 * side-by-side or stacked layout from its available space and hands keyboard touches straight back
 * to the caller.
 */
package com.quareto.harmonettamap

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FreePlayPitchButtons(
    octaveOffset: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // The three choices are fixed, and a button is selected only when its offset equals
        // octaveOffset. Any other value, such as 36, leaves all three unselected.
        listOf("LOW" to 0, "MEDIUM" to 12, "HIGH" to 24).forEach { (label, offset) ->
            val selected = offset == octaveOffset
            Text(
                label,
                Modifier
                    .weight(1f)
                    .background(
                        if (selected) HarmonettaColors.brass else HarmonettaColors.panel,
                        RoundedCornerShape(12.dp),
                    )
                    .border(
                        1.dp,
                        HarmonettaColors.brass.copy(alpha = if (selected) 1f else 0.45f),
                        RoundedCornerShape(12.dp),
                    )
                    .clickable { onSelect(offset) }
                    .padding(vertical = 12.dp),
                color = if (selected) HarmonettaColors.background else HarmonettaColors.brass,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
fun FreePlayControls(
    octaveOffset: Int,
    recognizedChord: String?,
    onPitchChange: (Int) -> Unit,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The card keeps no state, and each action goes straight to the caller's callback.
    Column(
        modifier = modifier
            .background(HarmonettaColors.panel, RoundedCornerShape(18.dp))
            .border(1.dp, HarmonettaColors.hairline, RoundedCornerShape(18.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "FREE PLAY",
                Modifier.weight(1f),
                color = HarmonettaColors.brass,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            Text(
                "⛶  EXPAND",
                Modifier
                    .clickable(onClick = onExpand)
                    .padding(5.dp),
                color = HarmonettaColors.brass,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // When there is no chord, this line is left out and the card gets shorter. The expanded
        // label instead shows a prompt in that case.
        if (recognizedChord != null) {
            Text(
                recognizedChord,
                color = HarmonettaColors.ivory,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
        Text(
            "PLAYBACK PITCH",
            Modifier.align(Alignment.CenterHorizontally),
            color = HarmonettaColors.secondary,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
        // onPitchChange is passed through unchanged, so the caller decides whether a tap changes
        // octaveOffset.
        FreePlayPitchButtons(
            octaveOffset = octaveOffset,
            onSelect = onPitchChange,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun ExpandedFreePlayScreen(
    chord: ChordSelection,
    keyboardNoteStyle: NoteNameStyle,
    recognizedChord: String?,
    heldKeyIds: Set<Int>,
    octaveOffset: Int,
    onTouchesChanged: (Set<Int>, Set<Int>) -> Unit,
    onPitchChange: (Int) -> Unit,
    onCollapse: () -> Unit,
    onDone: () -> Unit,
) {
    // System back acts like Collapse.
    BackHandler(onBack = onCollapse)
    // The constraints are measured after the safe-drawing insets and the 8dp padding, so the
    // layout choice uses only the space that can actually be drawn in.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(HarmonettaColors.background).safeDrawingPadding().padding(8.dp),
    ) {
        // The comparison is strict, so a square area uses the stacked portrait layout.
        val landscape = maxWidth > maxHeight
        // This card styling is added with then after each branch's size modifiers, so the padding
        // sits inside the keyboard's given size.
        val keyModifier = Modifier
            .background(HarmonettaColors.panel, RoundedCornerShape(18.dp))
            .border(1.dp, HarmonettaColors.hairline, RoundedCornerShape(18.dp))
            .padding(6.dp)
        if (landscape) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The side column has a fixed 205dp width, and the keyboard's weight gives it all
                // the remaining row width.
                Column(
                    Modifier.width(205.dp).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    FreePlayHeader(onCollapse, onDone)
                    FreePlayChordLabel(recognizedChord)
                    Text("↑ BACK AWAY   ·   ↓ FRONT PLAYER", color = HarmonettaColors.brass, fontSize = 10.sp, maxLines = 2)
                    // The weighted spacer fills the leftover height, which pins the pitch buttons
                    // to the bottom of the side column.
                    Spacer(Modifier.weight(1f))
                    FreePlayPitchButtons(octaveOffset, onPitchChange, Modifier.fillMaxWidth())
                }
                // Orientation pills are turned off here only, while the portrait branch keeps the
                // default of true.
                FreePlayKeyboard(chord, keyboardNoteStyle, heldKeyIds, onTouchesChanged, Modifier.weight(1f).fillMaxSize().then(keyModifier), showOrientationPills = false)
            }
        } else {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                FreePlayHeader(onCollapse, onDone)
                FreePlayChordLabel(recognizedChord)
                // Inside the column, weight(1f) gives the keyboard all the height left after the
                // header, the chord label, the pitch buttons and the 12dp gaps.
                FreePlayKeyboard(chord, keyboardNoteStyle, heldKeyIds, onTouchesChanged, Modifier.weight(1f).fillMaxWidth().then(keyModifier))
                FreePlayPitchButtons(octaveOffset, onPitchChange, Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun FreePlayHeader(onCollapse: () -> Unit, onDone: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        Text("FREE PLAY", color = HarmonettaColors.brass, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("COLLAPSE", Modifier.clickable(onClick = onCollapse).padding(10.dp), color = HarmonettaColors.brass, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // DONE is drawn as a filled brass pill, and COLLAPSE as plain brass text with a 10dp
            // touch margin.
            Text("DONE", Modifier.background(HarmonettaColors.brass, RoundedCornerShape(18.dp)).clickable(onClick = onDone).padding(horizontal = 14.dp, vertical = 9.dp), color = HarmonettaColors.background, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun FreePlayChordLabel(recognizedChord: String?) {
    // With no chord, a smaller 15sp prompt is shown in the secondary color. A recognized chord is
    // shown at 25sp in ivory and wraps to at most two lines.
    Text(
        recognizedChord ?: "Hold a chord on the keyboard",
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        color = if (recognizedChord == null) HarmonettaColors.secondary else HarmonettaColors.ivory,
        fontSize = if (recognizedChord == null) 15.sp else 25.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        maxLines = 2,
    )
}

@Composable
private fun FreePlayKeyboard(
    chord: ChordSelection,
    keyboardNoteStyle: NoteNameStyle,
    heldKeyIds: Set<Int>,
    onTouchesChanged: (Set<Int>, Set<Int>) -> Unit,
    modifier: Modifier,
    showOrientationPills: Boolean = true,
) {
    // highlightedPitches is always empty here, so no keys are marked from the chord selection. The
    // held keys are shown only from heldKeyIds, and touch changes go back as two sets through
    // onTouchesChanged.
    HarmonettaKeyboard(
        chord,
        null,
        null,
        keyboardNoteStyle,
        // Key callbacks are not used in free play.
        {},
        {},
        modifier,
        highlightedPitches = emptySet(),
        freePlayMode = true,
        freePlayKeyIds = heldKeyIds,
        onFreePlayTouchesChanged = onTouchesChanged,
        showOrientationPills = showOrientationPills,
    )
}
