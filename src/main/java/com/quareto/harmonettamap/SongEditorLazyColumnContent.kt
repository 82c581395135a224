/*
 * Builds the song editor's lazy list as a function object. When invoked with a LazyListScope, it
 * adds items in a fixed order: header, summary, an optional empty-state placeholder, one item per
 * display row, the footer, and a trailing swipe hint. Most constructor parameters are shared
 * Compose state holders passed straight through to each row. Edits made inside rows therefore
 * change the same song and selection state that the header and footer read. When the compact flag
 * is set, the header, summary and footer are left out, and only the rows, the placeholder and the
 * hint remain.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * A (LazyListScope) -> Unit, so an instance can be passed wherever a LazyListScope receiver
 * lambda is expected. The field dirty is a plain Int fixed at construction, so a new value needs a
 * new instance.
 */
internal class SongEditorLazyColumnContent(
    private val displayRows: List<SongEditorRow>,
    private val compact: MutableState<Boolean>,
    private val song: MutableState<HarmonettaSong>,
    private val keyMenu: MutableState<Boolean>,
    private val noteStyle: NoteNameStyle,
    private val progressionMenu: MutableState<Boolean>,
    private val newSectionId: MutableState<String?>,
    private val dropSectionId: MutableState<String?>,
    private val sectionBounds: SnapshotStateMap<String, Rect>,
    private val draggedSectionId: MutableState<String?>,
    private val deletingSectionId: MutableState<String?>,
    private val playing: MutableState<Boolean>,
    private val playingSectionId: MutableState<String?>,
    private val player: TonePlayer,
    private val playbackExpandedSections: SnapshotStateList<String>,
    private val transportJob: MutableState<Job?>,
    private val playingStepId: MutableState<String?>,
    private val currentBeat: MutableIntState,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val addingToSectionId: MutableState<String?>,
    private val chooser: MutableState<Boolean>,
    private val chordBounds: SnapshotStateMap<String, Rect>,
    private val dirty: Int,
    private val browserStepId: MutableState<String?>,
    private val deletingStepId: MutableState<String?>,
    private val newStepId: MutableState<String?>,
    private val draggedStepId: MutableState<String?>,
    private val pendingChordPlacement: MutableState<PendingChordPlacement?>
) : (LazyListScope) -> Unit {
    // Reads compact.value and song.value here, so the emitted items reflect whatever those states
    // hold each time the builder runs.
    override fun invoke(
        lazyColumn: LazyListScope
    ) {
        if (!compact.value) {
            lazyColumn.item(
                content = {
                    SongEditorIdentity(
                        song,
                        keyMenu,
                        noteStyle,
                        progressionMenu,
                        newSectionId
                    )
                }
            )
        }
        // The summary is a separate item from the header, and both are skipped in compact mode.
        if (!compact.value) lazyColumn.item { SongEditorSummary(song = song.value) }
        // The placeholder appears only when the song has neither steps nor sections, and it shows
        // in compact mode as well.
        if (song.value.steps.isEmpty() && song.value.sections.isEmpty()) lazyColumn.item { EmptySongEditorState() }
        // One row builder serves every row; only the index passed to it differs.
        val rowContent = SongEditorItemContent(
            displayRows,
            newSectionId,
            dropSectionId,
            sectionBounds,
            draggedSectionId,
            song,
            deletingSectionId,
            playing,
            playingSectionId,
            player,
            playbackExpandedSections,
            transportJob,
            playingStepId,
            currentBeat,
            scope,
            listState,
            compact,
            addingToSectionId,
            chooser,
            chordBounds,
            noteStyle,
            browserStepId,
            deletingStepId,
            newStepId,
            draggedStepId,
            pendingChordPlacement
        )
        // Keys come from SongEditorRowKeys over the song state and displayRows, and content types
        // come from SongEditorRowTypes. This lets the list keep each row's identity and reuse
        // compositions per type. Each row receives its index; the one row builder holds the whole
        // displayRows list.
        lazyColumn.items(
            count = displayRows.size,
            key = SongEditorRowKeys(SongEditorRowKey(song), displayRows),
            contentType = SongEditorRowTypes(displayRows),
            itemContent = { index -> rowContent.invoke(this, index) }
        )
        if (!compact.value) {
            // onAddSection appends a section with a fresh id, and its name is numbered from the
            // current count: a song with 2 sections gets "Section 3". It also stamps updatedAt,
            // and only afterwards sets newSectionId to the new id.
            lazyColumn.item {
            SongEditorFooter(
                song = song.value,
                onAddSection = {
                    val id = haNewId("sec")
                    song.value = song.value.copy(
                        sections = song.value.sections + (
                            SongSection(
                                id = id,
                                name = "Section ${song.value.sections.size + 1}"
                            )
                            ),
                        updatedAt = haNow()
                    )
                    newSectionId.value = id
                }
            )
            }
        }
        // The swipe hint is always the last item, in both modes.
        lazyColumn.item { SwipeBackHint() }
    }
}
