/*
 * Draws a key-picker bar with a step button at each end and a centre strip showing the current
 * root between its neighbours one semitone below and above. Every change goes out through onRoot.
 * Nothing here stores the root, so the display changes only once the caller passes the new root
 * back in. The only local state is whether the menu is open and how far the current drag has
 * travelled. The drag distance both slides the centre strip and, when the drag ends, becomes a
 * step count.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Horizontal key selector: drag or use the step buttons to transpose the root, tap the centre to pick from a menu.
@Composable
fun MechanicalKeyPicker(root: PitchClass, noteStyle: NoteNameStyle, controlHeight: Dp = 50.dp, onRoot: (PitchClass) -> Unit) {
    // Set by tapping the centre strip, and cleared when the menu is dismissed or an item is
    // chosen.
    var menuOpen by remember { mutableStateOf(false) }
    // Holds the drag distance in pixels, summed over one gesture. It is reset when the drag stops,
    // so the strip snaps back and the next drag starts from zero.
    var dragPx by remember { mutableStateOf(0f) }
    val density = LocalDensity.current
    // Only heights strictly below 50dp use the smaller fonts, so the default height keeps the
    // larger text.
    val compactText = controlHeight < 50.dp

    // Shifts the root by the given number of semitones.
    fun move(amount: Int) {
        onRoot(root.transposed(amount))
    }

    // Each 54dp of drag counts as one semitone. The sign is flipped, so dragging left raises the
    // key: a 120dp drag to the left gives 120/54 ≈ 2.2, which rounds to two steps up. The result
    // is clamped to six either way, and a zero result makes no call.
    Box(
        modifier = Modifier.fillMaxWidth().height(controlHeight).clip(RoundedCornerShape(15.dp))
            .background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.095f), HarmonettaColors.panel, Color.Black.copy(alpha = 0.72f))))
            .border(1.dp, HarmonettaColors.brass.copy(alpha = 0.34f), RoundedCornerShape(15.dp))
            .draggable(rememberDraggableState { dragPx += it }, Orientation.Horizontal, onDragStopped = {
                val steps = (-dragPx / with(density) { 54.dp.toPx() }).roundToInt().coerceIn(-6, 6)
                dragPx = 0f
                if (steps != 0) move(steps)
            }),
    ) {
        // From left to right: down-step, hairline, centre strip, hairline, up-step.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            KeyStep(false, controlHeight) { move(-1) }
            Box(Modifier.width(1.dp).height(controlHeight).background(HarmonettaColors.hairline))
            // The strip follows only 24% of the drag. A 100px drag moves it 24px, which hints at
            // the motion before it is applied on release.
            Row(
                Modifier.weight(1f).fillMaxSize().clickable { menuOpen = true }.offset(x = with(density) { (dragPx * 0.24f).toDp() }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                (-1..1).forEach { offset ->
                    val keyName = root.transposed(offset).displayName(noteStyle)
                    // Three equal-width columns. Only the centre one, with offset 0, gets the KEY
                    // caption and the larger bold name.
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        if (offset == 0) Text("KEY", color = HarmonettaColors.brass.copy(alpha = 0.72f), fontSize = if (compactText) 6.sp else 7.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp, lineHeight = if (compactText) 8.sp else 10.sp)
                        Text(keyName, color = if (offset == 0) HarmonettaColors.text else HarmonettaColors.secondary.copy(alpha = 0.48f), fontSize = if (offset == 0) { if (compactText) 15.sp else 17.sp } else { if (compactText) 10.sp else 11.sp }, lineHeight = if (compactText) 18.sp else 21.sp, fontWeight = if (offset == 0) FontWeight.Bold else FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            Box(Modifier.width(1.dp).height(controlHeight).background(HarmonettaColors.hairline))
            KeyStep(true, controlHeight) { move(1) }
        }
        // Drawn after the Row, so it sits on top of it. It is a faint highlight over the top 30%
        // of the bar, inset by one pixel on the top and sides.
        Canvas(Modifier.fillMaxSize()) {
            val radius = 15.dp.toPx()
            drawRoundRect(Color.White.copy(alpha = 0.072f), topLeft = Offset(1f, 1f), size = size.copy(width = size.width - 2f, height = size.height * 0.30f), cornerRadius = CornerRadius(radius, radius))
        }
        // Lists every pitch class and bolds the current root. A choice is reported directly as
        // that pitch, not as a transposition.
        DropdownMenu(menuOpen, { menuOpen = false }) {
            PitchClass.entries.forEach { pitch -> DropdownMenuItem(text = { Text(pitch.displayName(noteStyle), fontWeight = if (pitch == root) FontWeight.Bold else FontWeight.Normal, maxLines = 1) }, onClick = { menuOpen = false; onRoot(pitch) }) }
        }
    }
}
