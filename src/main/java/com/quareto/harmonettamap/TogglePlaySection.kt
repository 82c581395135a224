/*
 * Plays or stops one section from its header: a run of this section stops; otherwise any running
 * playback stops and this section's passes start, as SongEditorTransportAction does for the song.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class TogglePlaySection(
    private val section: SongSection,
    private val playing: MutableState<Boolean>,
    private val playingSectionId: MutableState<String?>,
    private val player: TonePlayer,
    private val playbackExpandedSections: SnapshotStateList<String>,
    private val transportJob: MutableState<Job?>,
    private val playingStepId: MutableState<String?>,
    private val currentBeat: MutableIntState,
    private val song: MutableState<HarmonettaSong>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val compact: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val wasThisSection = playing.value && playingSectionId.value == section.id
        if (playing.value) {
            stopTransport(player, playbackExpandedSections, transportJob, playing, playingSectionId, playingStepId, currentBeat, song)
        }
        if (!wasThisSection) {
            startTransport(scope, player, playbackExpandedSections, transportJob, playing, playingSectionId, playingStepId, currentBeat, song, listState, compact, section.id)
        }
    }
}
