/*
 * The song edits behind the editor's prompts and drags: remove a section with its steps, move or
 * copy a step into another section (after that section's last step), move a section before or
 * after another, ask to place a dropped step, and find the section under a dragged finger.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.util.UUID

internal fun MutableState<HarmonettaSong>.removeSection(id: String) {
    value = value.copy(sections = value.sections.filterNot { it.id == id }, steps = value.steps.filterNot { it.sectionId == id })
}

internal fun MutableState<HarmonettaSong>.moveStep(chordId: String, destinationSectionId: String) {
    val step = value.steps.firstOrNull { it.id == chordId } ?: return
    placeStep(value.steps.filterNot { it.id == chordId }, step.copy(sectionId = destinationSectionId))
}

internal fun MutableState<HarmonettaSong>.copyStep(chordId: String, destinationSectionId: String) {
    val step = value.steps.firstOrNull { it.id == chordId } ?: return
    placeStep(value.steps, step.copy(id = UUID.randomUUID().toString(), sectionId = destinationSectionId))
}

// As DuplicateChordStep does: right after the last step of the same section, or first if it has none.
private fun MutableState<HarmonettaSong>.placeStep(steps: List<SongChordStep>, step: SongChordStep) {
    val index = steps.indexOfLast { it.sectionId == step.sectionId }
    value = value.copy(steps = steps.toMutableList().also { it.add(index + 1, step) })
}

internal fun moveSection(songState: MutableState<HarmonettaSong>, sectionId: String, targetId: String, after: Boolean) {
    if (sectionId == targetId) return
    val sections = songState.value.sections.toMutableList()
    val moved = sections.firstOrNull { it.id == sectionId } ?: return
    sections.remove(moved)
    val target = sections.indexOfFirst { it.id == targetId }
    if (target < 0) return
    sections.add(if (after) target + 1 else target, moved)
    songState.value = songState.value.copy(sections = sections)
}

/** A step dropped on its own section stays; otherwise the move-or-copy prompt opens. */
internal fun requestChordPlacement(
    songState: MutableState<HarmonettaSong>,
    pendingChordPlacement: MutableState<PendingChordPlacement?>,
    chordId: String,
    sectionId: String
) {
    if (songState.value.steps.firstOrNull { it.id == chordId }?.sectionId == sectionId) return
    pendingChordPlacement.value = PendingChordPlacement(chordId, sectionId)
}

/** A section header under the point wins; over a chord step, that step's section is the target. */
internal fun dropSectionAt(
    sectionBounds: SnapshotStateMap<String, Rect>,
    chordBounds: SnapshotStateMap<String, Rect>,
    songState: MutableState<HarmonettaSong>,
    point: Offset
): String? =
    sectionBounds.entries.firstOrNull { it.value.contains(point) }?.key
        ?: chordBounds.entries.firstOrNull { it.value.contains(point) }?.key
            ?.let { id -> songState.value.steps.firstOrNull { it.id == id }?.sectionId }
