/*
 * Renders the song editor's identity panel: a name field, a key picker and an add-progression
 * picker. The song and every menu-open flag are MutableState values owned by the caller. Clicking
 * a label sets its flag to true, dismissing the menu sets it to false, and the menu item
 * composables receive the same states so they can update the song and close menus.
 *
 * Renders one row of the song editor's lazy list, either as a section header or as an editable
 * chord step. invoke looks up the row by index and reads the current song from shared state. It
 * wraps each edit in a small callback object that captures the song state plus the target section
 * or step, then hands these to SongEditorSectionHeader or SongChordCard. Drag ids, bounds maps and
 * playback flags all live in MutableState or snapshot collections shared by every row, so a change
 * made from one row recomposes the others.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
internal fun SongEditorIdentity(
    editing: MutableState<HarmonettaSong>,
    keyMenu: MutableState<Boolean>,
    noteStyle: NoteNameStyle,
    progressionMenu: MutableState<Boolean>,
    newSectionId: MutableState<String?>,
) {
    // Reading editing.value here makes this composable recompose whenever the song is replaced.
    val song = editing.value
    Column(
        modifier = Modifier.fillMaxWidth().background(HarmonettaColors.panel, RoundedCornerShape(16.dp)).padding(14.dp),
    ) {
        OutlinedTextField(
            value = song.name,
            onValueChange = { editing.value = HarmonettaSongCalculator.normalize(editing.value.copy(name = it).clampAlterations()) },
            label = { Text("Song name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Box(modifier = Modifier.padding(top = 10.dp)) {
            Text(
                text = song.key?.let { "Key ${it.displayName(noteStyle)}  ▾" } ?: "Choose Key  ▾",
                color = HarmonettaColors.brass,
                modifier = Modifier.clickable { keyMenu.value = true }.padding(10.dp),
            )
            DropdownMenu(
                expanded = keyMenu.value,
                onDismissRequest = { keyMenu.value = false },
            ) {
                SongEditorKeyMenuItems(editing, keyMenu, noteStyle)
            }
        }

        Box {
            Text(
                text = "＋  Add Progression ▾",
                color = HarmonettaColors.brass,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { progressionMenu.value = true }.padding(10.dp),
            )
            DropdownMenu(
                expanded = progressionMenu.value,
                onDismissRequest = { progressionMenu.value = false },
            ) {
                // Receives keyMenu and newSectionId as well as its own flag, so the progression
                // items can act on the key menu and the section id.
                SongEditorProgressionMenuItems(progressionMenu, keyMenu, editing, newSectionId)
            }
        }
    }
}

/**
 * Holds the editor-wide state that every row reads and writes; one instance serves all rows, and
 * only the index passed to invoke differs.
 */
internal class SongEditorItemContent(private val items: List<SongEditorRow>, private val newSectionId: MutableState<String?>, private val dropSectionId: MutableState<String?>, private val sectionBounds: SnapshotStateMap<String, Rect>, private val draggedSectionId: MutableState<String?>, private val song: MutableState<HarmonettaSong>, private val deletingSectionId: MutableState<String?>, private val playing: MutableState<Boolean>, private val playingSectionId: MutableState<String?>, private val player: TonePlayer, private val playbackExpandedSections: SnapshotStateList<String>, private val transportJob: MutableState<Job?>, private val playingStepId: MutableState<String?>, private val currentBeat: MutableIntState, private val scope: CoroutineScope, private val listState: LazyListState, private val compact: MutableState<Boolean>, private val addingToSectionId: MutableState<String?>, private val chooser: MutableState<Boolean>, private val chordBounds: SnapshotStateMap<String, Rect>, private val noteStyle: NoteNameStyle, private val browserStepId: MutableState<String?>, private val deletingStepId: MutableState<String?>, private val newStepId: MutableState<String?>, private val draggedStepId: MutableState<String?>, private val pendingChordPlacement: MutableState<PendingChordPlacement?>) {

    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, because List indexing throws for anything outside 0
        // until items.size.
        val row = items[index]
        // Rows without a step index are section headers; the rest are chord steps.
        if (row.stepIndex == null) row.sectionId.let { sectionId -> song.value.sections.firstOrNull { it.id == sectionId }?.let { section ->
            val previousSections = song.value.sections.takeWhile { it.id != section.id }
            // Steps are matched against SongPracticeTimeline.contentId rather than section.id, so
            // the count follows whatever id that call returns for this section in this song.
            val stepCount = song.value.steps.count { it.sectionId == SongPracticeTimeline.contentId(section, song.value) }
            val isNewSection = newSectionId.value == section.id
            val isDraggingSection = draggedSectionId.value == section.id
            val isDropTarget = dropSectionId.value == section.id
            // This is keyed on the state holder, so the same reset object survives recomposition;
            // the uncached callbacks below are rebuilt on every pass with the current section
            // value.
            val onNewSectionHandled = remember(newSectionId) { ClearNewSectionId(newSectionId) }
            val renameSectionCallback = RenameSectionAction(song, section)
            val moveSectionCallback = MoveSection(song, section)
            val clearSectionCallback = ClearSection(song, section)
            val addBeforeCallback = AddSectionBefore(section, song, newSectionId)
            val addAfterCallback = AddSectionAfter(section, song, newSectionId)
            val setRepeatCallback = SetSectionCountAction(song, section)
            val duplicateSectionCallback = DuplicateSection(song, section)
            val confirmDeleteCallback = ConfirmDeleteSection(section, deletingSectionId)
            // The toggle receives the player, transport job and list state, so starting or
            // stopping playback can drive the shared playback fields directly.
            val togglePlayCallback = TogglePlaySection(section, playing, playingSectionId, player, playbackExpandedSections, transportJob, playingStepId, currentBeat, song, scope, listState, compact)
            // The header shows as playing only while playback runs and this exact section is the
            // playing one.
            val isSectionPlaying = playing.value && playingSectionId.value == section.id
            val addChordCallback = AddChordToSection(section, song, addingToSectionId, chooser)
            val recordBoundsCallback = SectionBoundsUpdater(sectionBounds, section)
            val forgetBoundsCallback = RemoveSectionBounds(sectionBounds, section)
            val startDragCallback = StartSectionDrag(section, draggedSectionId)
            // Both keys are the same state objects on every pass, so the tracker is created once
            // per row composition and reused during a drag.
            val dropTracker = remember(dropSectionId, sectionBounds) { FindDropSection(sectionBounds, dropSectionId) }
            val dragToCallback = FinishSectionDrag(section, sectionBounds, dropSectionId, song, draggedSectionId)
            // The end-of-drag handler is cached the same way and works only through the two shared
            // drag ids.
            val finishDragCallback = remember(draggedSectionId, dropSectionId) { ClearSectionDrag(draggedSectionId, dropSectionId) }
            SongEditorSectionHeader(section, previousSections, stepCount, isNewSection, isDraggingSection, isDropTarget, onNewSectionHandled, renameSectionCallback, moveSectionCallback, clearSectionCallback, addBeforeCallback, addAfterCallback, setRepeatCallback, duplicateSectionCallback, confirmDeleteCallback, togglePlayCallback, isSectionPlaying, addChordCallback, recordBoundsCallback, forgetBoundsCallback, startDragCallback, dropTracker, dragToCallback, finishDragCallback)
        } } else row.stepIndex.let { index ->
            val step = song.value.steps[index]
            // Finds the step that plays just before this one in timeline order, not in storage
            // order. For example, with order [3, 0, 5] and index 0, the position is 1 and the
            // previous step is 3. For the first step, or a step missing from the order, getOrNull
            // returns null.
            val orderedSteps = SongPracticeTimeline.orderedStepIndices(song.value)
            val stepOrderPosition = orderedSteps.indexOf(index)
            val previousStepIndex = orderedSteps.getOrNull(stepOrderPosition - 1)
            // Voicing chosen for the step played just before this one, if any.
            val previousStep = previousStepIndex?.let { SongShapeRanking.selected(song.value.steps[it]) }
            // Ranking is recomputed only when the chord, the chosen shape or the previous voicing
            // changes, so typing a lyric does not re-rank voicings.
            val choices = remember(step.chord, step.shapeId, previousStep) { SongShapeRanking.ranked(step.chord, previousStep, step.shapeId) }
            // The effect is keyed on step.id, so its disposal runs when this slot shows a
            // different step or leaves composition.
            DisposableEffect(step.id, ChordBoundsEffect(chordBounds, step))
            // Recording this row's screen rectangle into chordBounds gives the chord drag gesture
            // the hit areas it uses to find a drop position.
            Column(modifier = Modifier.onGloballyPositioned(CaptureChordBounds(chordBounds, step)), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        SongChordCard(step, index, choices, previousStep, noteStyle, compact.value, player, playingStepId.value == step.id, SetChordOffset(song, step), CycleChordVoicing(choices, step, song), OpenChordBrowser(step, browserStepId), ConfirmChordDelete(step, deletingStepId), DuplicateChordStep(step, song, newStepId), MoveChord(index, song, step))
                        // Compact mode hides the lyric, beat and pass editors and keeps only the
                        // chord card and drag handle.
                        if (!compact.value) {
                            OutlinedTextField(step.lyric, onValueChange = LyricChanged(song, step), label = {}, modifier = Modifier.fillMaxWidth())
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // The menu-open flag is local to this row; it is not shared state,
                                // so opening one row's menu leaves the others closed.
                                val beatExpanded = remember { mutableStateOf(false) }
                                Box {
                                    // The click handler is remembered against the flag, so the
                                    // same instance is reused across recompositions.
                                    Text(text = "${step.beats} beats  ▾", color = HarmonettaColors.brass, fontSize = 12.sp, modifier = Modifier.clickable(onClick = remember(beatExpanded) { OpenTempoDialog(beatExpanded) }).padding(8.dp))
                                    DropdownMenu(expanded = beatExpanded.value, onDismissRequest = remember(beatExpanded) { CloseTempoDialog(beatExpanded) }) { BeatMenuItems(song, step, beatExpanded) }
                                }
                                Spacer(Modifier.weight(1f))
                                // The pass rule picker only matters for repeated sections or non-default rules.
                                if (step.sectionId != null) {
                                    val currentSection = song.value.sections.firstOrNull { it.id == step.sectionId }
                                    // A missing section counts as repeating once. The picker
                                    // appears for a section repeated twice or more, and also for a
                                    // non-default rule in a single-pass section, so that rule can
                                    // still be seen and changed back.
                                    if ((currentSection?.repeatCount ?: 1) > 1 || step.passRule != SongPassRule.EVERY_PASS) {
                                        val passExpanded = remember { mutableStateOf(false) }
                                        Box {
                                            // The default rule is drawn in the secondary colour
                                            // and any other rule in brass, which flags steps that
                                            // skip some passes.
                                            Text(text = "${step.passRule.title} ▾", color = if (step.passRule == SongPassRule.EVERY_PASS) HarmonettaColors.secondary else HarmonettaColors.brass, fontSize = 12.sp, modifier = Modifier.clickable(onClick = remember(passExpanded) { OpenTempoDialog(passExpanded) }).padding(8.dp))
                                            DropdownMenu(expanded = passExpanded.value, onDismissRequest = remember(passExpanded) { CloseTempoDialog(passExpanded) }) { SongPassMenuItems(song, step, passExpanded) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Drag handle for moving the chord step.
                    val handleOrigin = remember(step.id) { mutableStateOf(Offset.Zero) }
                    // Both offsets reset to zero whenever the row shows a different step, so one
                    // step's drag geometry never carries over to another.
                    val fingerPosition = remember(step.id) { mutableStateOf(Offset.Zero) }
                    val recordHandleOrigin = remember(handleOrigin) { HandleOriginCapture(handleOrigin) }
                    val dragGesture: suspend PointerInputScope.() -> Unit = { detectChordDragGestures(step, draggedStepId, handleOrigin, fingerPosition, dropSectionId, song, pendingChordPlacement, sectionBounds, chordBounds) }
                    // pointerInput restarts its gesture handler only when step.id changes. The
                    // handle's own position is recorded first, so the gesture can relate the
                    // finger to the handle origin.
                    val handleModifier = Modifier.onGloballyPositioned(recordHandleOrigin).pointerInput(step.id, dragGesture)
                    // Compact mode shrinks the handle's touch padding and glyph size to match the
                    // denser layout.
                    val handleHorizontalPadding = if (compact.value) 6.dp else 10.dp
                    val handleVerticalPadding = if (compact.value) 14.dp else 24.dp
                    // The handle switches from brass to the text colour while this step is the one
                    // being dragged.
                    Text("☰", color = if (draggedStepId.value == step.id) HarmonettaColors.text else HarmonettaColors.brass, fontSize = (if (compact.value) 18 else 22).sp, modifier = handleModifier.padding(horizontal = handleHorizontalPadding, vertical = handleVerticalPadding))
                }
            }
        }
    }
}
