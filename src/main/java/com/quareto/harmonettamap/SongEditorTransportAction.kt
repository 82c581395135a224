/*
 * Toggles playback from a single callback. When playing is true, it hands the shared playback
 * state to stopTransport; otherwise it calls startTransport, which also gets the coroutine scope,
 * the list state and the compact flag. Both branches work on the same state holders.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds the state holders rather than their values, so each call reads the current playing flag
 * and song.
 */
internal class SongEditorTransportAction(
    private val playing: MutableState<Boolean>,
    private val player: TonePlayer,
    private val playbackExpandedSections: SnapshotStateList<String>,
    private val transportJob: MutableState<Job?>,
    private val playingSectionId: MutableState<String?>,
    private val playingStepId: MutableState<String?>,
    private val currentBeat: MutableIntState,
    private val song: MutableState<HarmonettaSong>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val compact: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The branch depends only on playing.value as read at call time. The stop path gets no
        // scope, list state or compact flag.
        if (playing.value) {
            stopTransport(player, playbackExpandedSections, transportJob, playing, playingSectionId, playingStepId, currentBeat, song)
        } else {
            startTransport(
                scope = scope,
                player = player,
                playbackExpandedSections = playbackExpandedSections,
                transportJob = transportJob,
                playing = playing,
                playingSectionId = playingSectionId,
                playingStepId = playingStepId,
                currentBeat = currentBeat,
                song = song,
                listState = listState,
                compact = compact
            )
        }
    }
}
