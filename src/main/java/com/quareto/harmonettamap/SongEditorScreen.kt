/*
 * The song editor, opened from the library. It holds the song being edited and every state the
 * editor's list shares (menus, new, dragged and dropped ids, bounds, playback, prompts) around the
 * LazyColumn that SongEditorLazyColumnContent fills. Its top bar leaves (asking first when the song
 * changed: save a draft, discard or keep editing), toggles the compact layout, plays or stops the
 * song and saves it to the library. It also shows the prompts the rows open: delete a section,
 * delete a chord, move or copy a dropped chord, the shape browser and the add-chord chooser.
 */
package com.quareto.harmonettamap

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job

/**
 * The song is edited in local state and written to the store only by Save or Save Draft. Unsaved
 * changes are found by comparing song.value with initial. HarmonettaSong is copied with copy(), so
 * that comparison is the data class's structural equality.
 */
@Composable
fun SongEditorScreen(store: SongLibraryStore, initial: HarmonettaSong, noteStyle: NoteNameStyle, player: TonePlayer, onClose: () -> Unit) {
    // remember has no key, so a later change to initial does not reset the edited song. initial
    // still serves as the baseline for the change check.
    val song = remember { mutableStateOf(initial) }
    val compact = remember { mutableStateOf(false) }
    val keyMenu = remember { mutableStateOf(false) }
    val progressionMenu = remember { mutableStateOf(false) }
    val newSectionId = remember { mutableStateOf<String?>(null) }
    val dropSectionId = remember { mutableStateOf<String?>(null) }
    val draggedSectionId = remember { mutableStateOf<String?>(null) }
    val deletingSectionId = remember { mutableStateOf<String?>(null) }
    val playing = remember { mutableStateOf(false) }
    val playingSectionId = remember { mutableStateOf<String?>(null) }
    val playbackExpandedSections = remember { mutableStateListOf<String>() }
    val transportJob = remember { mutableStateOf<Job?>(null) }
    val playingStepId = remember { mutableStateOf<String?>(null) }
    val currentBeat = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val addingToSectionId = remember { mutableStateOf<String?>(null) }
    val chooser = remember { mutableStateOf(false) }
    val sectionBounds = remember { mutableStateMapOf<String, Rect>() }
    val chordBounds = remember { mutableStateMapOf<String, Rect>() }
    val browserStepId = remember { mutableStateOf<String?>(null) }
    val deletingStepId = remember { mutableStateOf<String?>(null) }
    val newStepId = remember { mutableStateOf<String?>(null) }
    val draggedStepId = remember { mutableStateOf<String?>(null) }
    val pendingChordPlacement = remember { mutableStateOf<PendingChordPlacement?>(null) }
    val discardPrompt = remember { mutableStateOf(false) }
    // The rows are rebuilt from the current song on every composition, so the list follows each
    // edit.
    val displayRows = songEditorRows(song.value)
    // Built again on each composition over the shared state. Calling it toggles playback. Back and
    // Save call it only while playing, so that it acts as a stop.
    val transport = SongEditorTransportAction(playing, player, playbackExpandedSections, transportJob, playingSectionId, playingStepId, currentBeat, song, scope, listState, compact)
    // Playback stops before leaving, so sections it opened are collapsed again before the comparison.
    val back = {
        if (playing.value) transport()
        if (song.value != initial) discardPrompt.value = true else onClose()
    }
    BackHandler(onBack = back)
    // When the editor leaves composition, any running playback job is cancelled and the player is
    // stopped, so no sound outlives the screen.
    DisposableEffect(Unit) { onDispose { transportJob.value?.cancel(); player.stop() } }
    // A duplicated or added chord is scrolled into view; the header and summary come first unless compact.
    LaunchedEffect(newStepId.value) {
        val id = newStepId.value ?: return@LaunchedEffect
        // Each step row's stepIndex is mapped back to its step id to find the row of the new
        // chord. Header rows map to null and never match.
        val row = songEditorRows(song.value).indexOfFirst { row -> row.stepIndex?.let { song.value.steps[it].id } == id }
        // If the chord has no row, the result is -1 and no scroll happens.
        if (row >= 0) listState.animateScrollToItem(row + if (compact.value) 0 else 2)
        // Clearing the id restarts the effect, which returns at once on null. The next added chord
        // then starts a fresh scroll.
        newStepId.value = null
    }

    Column(Modifier.fillMaxSize().background(HarmonettaColors.background).safeDrawingPadding().padding(horizontal = 14.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            EditorAction("‹ Back", onClick = back)
            Text("SONG", Modifier.weight(1f), color = HarmonettaColors.brass, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            // Switching layouts changes the row sizes and, through the scroll offset above, where
            // new chords land.
            EditorAction(if (compact.value) "Full" else "Compact", onClick = SongEditorCompactToggleAction(compact))
            EditorAction(if (playing.value) "■ Stop" else "▶ Play", onClick = transport)
            // Save stops playback first, writes the song to the store and closes. It does not open
            // the unsaved-changes prompt.
            EditorAction("Save") {
                if (playing.value) transport()
                store.save(song.value)
                onClose()
            }
        }
        // This line is shown only while playingStepId names a step that still exists. currentBeat
        // counts from zero, so 0 for a 4-beat step reads "beat 1 of 4".
        song.value.steps.firstOrNull { it.id == playingStepId.value }?.let { step ->
            Text(
                "Playing ${step.chord.displayName(noteStyle)}  ·  beat ${currentBeat.intValue + 1} of ${step.beats}",
                color = HarmonettaColors.brass,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }
        // Every piece of editor state is handed to the row builder, so rows and prompts edit the
        // same objects. The changed flag is passed as 1 when the song differs from initial and 0
        // when it does not.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = SongEditorLazyColumnContent(
                displayRows, compact, song, keyMenu, noteStyle, progressionMenu, newSectionId, dropSectionId,
                sectionBounds, draggedSectionId, deletingSectionId, playing, playingSectionId, player,
                playbackExpandedSections, transportJob, playingStepId, currentBeat, scope, listState,
                addingToSectionId, chooser, chordBounds, if (song.value != initial) 1 else 0, browserStepId,
                deletingStepId, newStepId, draggedStepId, pendingChordPlacement
            ),
        )
    }

    // Dismissing the dialog does the same as Keep Editing: it only clears the prompt flag.
    if (discardPrompt.value) {
        EditorPrompt(
            title = "Unsaved Changes",
            text = "Save a draft to finish later, discard the changes, or keep editing.",
            onDismiss = SongEditorKeepEditingAction(discardPrompt),
            actions = listOf(
                "Keep Editing" to SongEditorKeepEditingAction(discardPrompt),
                "Discard" to SongEditorDiscardAction(store, onClose, discardPrompt),
                "Save Draft" to SongEditorSaveDraftAction(store, onClose, song, discardPrompt),
            ),
        )
    }
    // The count is taken before deletion, so the text names how many chords will go. For example,
    // 1 gives "1 chord" and 3 gives "3 chords". If the section is already gone, the name shows as
    // empty.
    deletingSectionId.value?.let { id ->
        val section = song.value.sections.firstOrNull { it.id == id }
        val count = song.value.steps.count { it.sectionId == id }
        EditorPrompt(
            title = "Delete Section?",
            text = "“${section?.name.orEmpty()}” and its $count ${if (count == 1) "chord" else "chords"} will be removed.",
            onDismiss = SongEditorCancelDeleteAction(deletingSectionId),
            actions = listOf(
                "Cancel" to SongEditorCancelDeleteAction(deletingSectionId),
                "Delete" to SongEditorDeleteSectionAction(id, song, deletingSectionId),
            ),
        )
    }
    // The step is looked up only for its name. Delete removes every step with this id and then
    // closes the prompt.
    deletingStepId.value?.let { id ->
        val step = song.value.steps.firstOrNull { it.id == id }
        EditorPrompt(
            title = "Delete Chord?",
            text = "${step?.chord?.displayName(noteStyle).orEmpty()} will be removed from the song.",
            onDismiss = { deletingStepId.value = null },
            actions = listOf(
                "Cancel" to { deletingStepId.value = null },
                "Delete" to {
                    song.value = song.value.copy(steps = song.value.steps.filterNot { it.id == id })
                    deletingStepId.value = null
                },
            ),
        )
    }
    // The prompt reads the chord and the destination section from the current song. Copy and Move
    // each get the pending placement, and each clears pendingChordPlacement through its own
    // action.
    pendingChordPlacement.value?.let { pending ->
        val step = song.value.steps.firstOrNull { it.id == pending.chordId }
        val section = song.value.sections.firstOrNull { it.id == pending.destinationSectionId }
        EditorPrompt(
            title = "Move or Copy?",
            text = "Place ${step?.chord?.displayName(noteStyle).orEmpty()} in “${section?.name.orEmpty()}”.",
            onDismiss = SongEditorDismissPlacementAction(pendingChordPlacement),
            actions = listOf(
                "Cancel" to SongEditorDismissPlacementAction(pendingChordPlacement),
                "Copy" to SongEditorCopyStepAction(pending, song, pendingChordPlacement),
                "Move" to SongEditorMoveStepAction(pending, song, pendingChordPlacement),
            ),
        )
    }
    // The browser shows only while its step still exists. Choosing a shape stores the voicing id
    // on that step and plays the chord at once. The browser closes only when its close callback
    // clears browserStepId.
    browserStepId.value?.let { id ->
        song.value.steps.firstOrNull { it.id == id }?.let { step ->
            VoicingBrowser(step.chord, HarmonettaLayout.voicings(step.chord), step.shapeId, noteStyle, { voicing ->
                song.value = song.value.copy(steps = song.value.steps.map { if (it.id == id) it.copy(shapeId = voicing.id) else it })
                player.play(step.chord, step.playbackOctaveOffset)
            }, { browserStepId.value = null })
        }
    }
    // The chooser reads the target section from addingToSectionId, which the row that opened it
    // has set.
    if (chooser.value) AddChordChooser(song, addingToSectionId, chooser, newStepId, noteStyle)
}

/** Picks a root and a quality for a new chord and adds it after the last chord of the chosen section. */
@Composable
private fun AddChordChooser(
    song: MutableState<HarmonettaSong>,
    addingToSectionId: MutableState<String?>,
    chooser: MutableState<Boolean>,
    newStepId: MutableState<String?>,
    noteStyle: NoteNameStyle,
) {
    // The root starts at the song's key, or C when the song has none. Both picks are kept for as
    // long as the chooser stays open.
    var root by remember { mutableStateOf(song.value.key ?: PitchClass.C) }
    var quality by remember { mutableStateOf(ChordQuality.MAJOR) }
    // Clears both the open flag and the target section, so the next opening starts with no section
    // chosen.
    val close = { chooser.value = false; addingToSectionId.value = null }
    EditorPrompt(
        title = "Add Chord",
        onDismiss = close,
        actions = listOf(
            "Cancel" to close,
            "Add" to {
                val chord = ChordSelection(root, quality)
                val steps = song.value.steps
                // The new chord goes right after the section's last chord. When the section has
                // none, last is -1, so the chord is inserted at index 0 of the whole step list and
                // getOrNull(-1) gives no previous shape.
                val last = steps.indexOfLast { it.sectionId == addingToSectionId.value }
                val previous = steps.getOrNull(last)?.let(SongShapeRanking::selected)
                // The new step takes the top-ranked shape, ranked after the shape of the chord it
                // will follow.
                val step = SongChordStep(chord = chord, shapeId = SongShapeRanking.ranked(chord, previous).firstOrNull()?.id ?: "", sectionId = addingToSectionId.value)
                song.value = song.value.copy(steps = steps.toMutableList().also { it.add(last + 1, step) })
                // Setting newStepId starts the scroll effect above, which brings the new chord
                // into view.
                newStepId.value = step.id
                close()
            },
        ),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            MechanicalKeyPicker(root, noteStyle) { root = it }
            MechanicalChordPicker(quality) { quality = it }
            Text(ChordSelection(root, quality).displayName(noteStyle), color = HarmonettaColors.ivory, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A rounded pill used for each action in the top bar.
 */
@Composable
private fun EditorAction(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = HarmonettaColors.brass,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 4.dp).background(HarmonettaColors.panel, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 7.dp),
    )
}

/** A dialog in the app's colours whose buttons run the given actions, the last one the main action. */
@Composable
private fun EditorPrompt(
    title: String,
    text: String? = null,
    onDismiss: () -> Unit,
    actions: List<Pair<String, () -> Unit>>,
    content: @Composable () -> Unit = { text?.let { Text(it) } },
) {
    // All actions sit in one row in the confirm slot, in list order, so the last action is the
    // rightmost.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row {
                actions.forEach { (label, action) ->
                    TextButton(onClick = action) { Text(label, color = HarmonettaColors.brass) }
                }
            }
        },
        title = { Text(title) },
        text = content,
        containerColor = HarmonettaColors.elevatedPanel,
        titleContentColor = HarmonettaColors.brass,
        textContentColor = HarmonettaColors.text,
    )
}
