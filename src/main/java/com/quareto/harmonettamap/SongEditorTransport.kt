/*
 * Plays a song, or one section of it, in the editor. startTransport walks the steps in
 * SongPracticeTimeline's order (repeats and pass rules applied), marks and scrolls to each playing
 * step, and for every beat strikes the chord when the rhythm pattern says so and clicks when the
 * click is on, waiting one beat at the song's tempo. Collapsed sections that play are opened for
 * the run and listed; stopTransport cancels the run, silences the player, clears the playing
 * states and collapses those sections again.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A null sectionId plays the whole song; a section's run ignores range repeats. */
internal fun startTransport(
    scope: CoroutineScope,
    player: TonePlayer,
    playbackExpandedSections: SnapshotStateList<String>,
    transportJob: MutableState<Job?>,
    playing: MutableState<Boolean>,
    playingSectionId: MutableState<String?>,
    playingStepId: MutableState<String?>,
    currentBeat: MutableIntState,
    song: MutableState<HarmonettaSong>,
    listState: LazyListState,
    compact: MutableState<Boolean>,
    sectionId: String? = null
) {
    val played = song.value
    val order = if (sectionId == null) SongPracticeTimeline.expandedStepIndices(played) else SongPracticeTimeline.sectionStepIndices(played, sectionId)
    if (order.isEmpty()) return
    val playedSections = order.mapNotNull { played.steps[it].sectionId }.toSet()
    played.sections.filter { it.isCollapsed && it.id in playedSections }.forEach { playbackExpandedSections += it.id }
    song.value = played.copy(sections = played.sections.map { if (it.id in playbackExpandedSections) it.copy(isCollapsed = false) else it })
    playing.value = true
    playingSectionId.value = sectionId
    transportJob.value = scope.launch {
        val beatMillis = 60_000L / played.tempoBPM
        order.forEach { index ->
            val step = played.steps[index]
            playingStepId.value = step.id
            // The header and summary come first in the list unless the layout is compact.
            val row = songEditorRows(song.value).indexOfFirst { row -> row.stepIndex?.let { song.value.steps.getOrNull(it)?.id } == step.id }
            if (row >= 0) launch { listState.animateScrollToItem(row + if (compact.value) 0 else 2) }
            repeat(step.beats) { beat ->
                currentBeat.intValue = beat
                if (played.rhythmPattern.strikes(beat)) player.play(step.chord, step.playbackOctaveOffset)
                if (played.clickEnabled) player.playClick()
                delay(beatMillis)
            }
        }
        stopTransport(player, playbackExpandedSections, transportJob, playing, playingSectionId, playingStepId, currentBeat, song)
    }
}

internal fun stopTransport(
    player: TonePlayer,
    playbackExpandedSections: SnapshotStateList<String>,
    transportJob: MutableState<Job?>,
    playing: MutableState<Boolean>,
    playingSectionId: MutableState<String?>,
    playingStepId: MutableState<String?>,
    currentBeat: MutableIntState,
    song: MutableState<HarmonettaSong>
) {
    transportJob.value?.cancel()
    transportJob.value = null
    player.stop()
    playing.value = false
    playingSectionId.value = null
    playingStepId.value = null
    currentBeat.intValue = 0
    if (playbackExpandedSections.isNotEmpty()) {
        song.value = song.value.copy(sections = song.value.sections.map { if (it.id in playbackExpandedSections) it.copy(isCollapsed = true) else it })
        playbackExpandedSections.clear()
    }
}
