/*
 * The header row of one song section: its name field, chord count, repeat menu, play/stop of the
 * section, add-chord control, a menu of section edits and a drag handle. The header reports its
 * window bounds for drops; a long press on the handle drags the section over the others' headers,
 * which light as drop targets, and releasing moves it there. A section that was just added takes
 * the focus once.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds only its menu flags, the focus requester and the drag positions. The name, count, repeats
 * and play state come from the caller. Every edit goes out through the callbacks, with onMove
 * given -1 or +1 and onRepeat a count from 1 to 8.
 */
@Composable
internal fun SongEditorSectionHeader(
    section: SongSection,
    previousSections: List<SongSection>,
    stepCount: Int,
    isNew: Boolean,
    isDragging: Boolean,
    isDropTarget: Boolean,
    onNewHandled: () -> Unit,
    onRename: (String) -> Unit,
    onMove: (Int) -> Unit,
    onClear: () -> Unit,
    onAddBefore: () -> Unit,
    onAddAfter: () -> Unit,
    onRepeat: (Int) -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
    onTogglePlay: () -> Unit,
    isPlaying: Boolean,
    onAddChord: () -> Unit,
    onBounds: (Rect) -> Unit,
    onForgetBounds: () -> Unit,
    onDragStart: () -> Unit,
    onDragOver: (Offset) -> Unit,
    onDrop: (Offset) -> Unit,
    onDragCancel: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // Keyed on isNew, so focus is requested once when the flag turns true. onNewHandled lets the
    // caller clear the flag so that later compositions do not take the focus again.
    LaunchedEffect(isNew) {
        if (isNew) {
            focus.requestFocus()
            onNewHandled()
        }
    }
    // When the header leaves composition or its section id changes, the caller is told to drop the
    // stored bounds. A removed section then stops catching drops.
    DisposableEffect(section.id) { onDispose { onForgetBounds() } }
    val repeatMenu = remember { mutableStateOf(false) }
    val editMenu = remember { mutableStateOf(false) }
    // handleOrigin is filled by HandleOriginCapture when the handle is positioned. finger is the
    // dragged point, built from that origin plus the drag.
    val handleOrigin = remember { mutableStateOf(Offset.Zero) }
    val finger = remember { mutableStateOf(Offset.Zero) }
    // The bounds modifier comes after the 8dp top padding, so the reported rect leaves out that
    // gap and covers the panel. While dragging, the header is drawn at half opacity.
    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp).alpha(if (isDragging) 0.5f else 1f)
            .onGloballyPositioned { onBounds(it.boundsInWindow()) }
            .background(HarmonettaColors.elevatedPanel, RoundedCornerShape(14.dp))
            .border(1.dp, if (isDropTarget) HarmonettaColors.brass else HarmonettaColors.hairline, RoundedCornerShape(14.dp))
            .padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = section.name,
                onValueChange = onRename,
                label = { Text("Section name") },
                singleLine = true,
                modifier = Modifier.weight(1f).focusRequester(focus),
            )
            Text(
                "☰",
                color = if (isDragging) HarmonettaColors.text else HarmonettaColors.brass,
                fontSize = 22.sp,
                modifier = Modifier.onGloballyPositioned(HandleOriginCapture(handleOrigin)).pointerInput(section.id) {
                    detectDragGesturesAfterLongPress(
                        onDragStart = { onDragStart(); finger.value = handleOrigin.value + it },
                        onDrag = { change, amount -> change.consume(); finger.value += amount; onDragOver(finger.value) },
                        onDragEnd = { onDrop(finger.value) },
                        onDragCancel = onDragCancel,
                    )
                }.padding(horizontal = 10.dp, vertical = 16.dp),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(if (stepCount == 1) "1 chord" else "$stepCount chords", color = HarmonettaColors.secondary, fontSize = 12.sp)
            Box {
                // The repeat menu offers counts from 1 to 8. The chosen count goes to onRepeat and
                // the menu closes.
                Text("× ${section.repeatCount}  ▾", color = HarmonettaColors.brass, fontSize = 12.sp, modifier = Modifier.clickable { repeatMenu.value = true }.padding(8.dp))
                DropdownMenu(expanded = repeatMenu.value, onDismissRequest = { repeatMenu.value = false }) {
                    (1..8).forEach { count ->
                        DropdownMenuItem(text = { Text("Play × $count") }, onClick = { onRepeat(count); repeatMenu.value = false })
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            // Plays or stops only this section, depending on isPlaying.
            Text(if (isPlaying) "■ Stop Section" else "▶ Section", color = HarmonettaColors.brass, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onTogglePlay).padding(8.dp))
            Text("＋ Chord", color = HarmonettaColors.brass, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onAddChord).padding(8.dp))
            Box {
                Text("Edit ▾", color = HarmonettaColors.brass, fontSize = 12.sp, modifier = Modifier.clickable { editMenu.value = true }.padding(8.dp))
                DropdownMenu(expanded = editMenu.value, onDismissRequest = { editMenu.value = false }) {
                    // listOfNotNull drops Move Up when there is no section before this one. Move
                    // Down is always offered.
                    listOfNotNull(
                        "Add Section Before" to onAddBefore,
                        "Add Section After" to onAddAfter,
                        "Duplicate Section" to onDuplicate,
                        "Clear Chords" to onClear,
                        if (previousSections.isNotEmpty()) "Move Up" to { onMove(-1) } else null,
                        "Move Down" to { onMove(1) },
                        "Delete Section" to onDelete,
                    ).forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { editMenu.value = false; action() })
                    }
                }
            }
        }
    }
}
