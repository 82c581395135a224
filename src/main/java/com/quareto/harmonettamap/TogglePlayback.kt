/*
 * Acts as the play/stop button for scale playback, with the playbackJob state deciding which
 * action runs. A null job calls playScale with the root, scope, player and shared states. Any
 * other job calls stopPlayback.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class TogglePlayback(
    private val playbackJob: MutableState<Job?>,
    private val root: PitchClass,
    private val scope: CoroutineScope,
    private val player: TonePlayer,
    private val playingPitch: MutableState<PitchClass?>,
    private val selectedScale: MutableState<HarmonettaScale>,
    private val audioMode: MutableState<ScaleAudioMode>,
    private val tempo: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // A non-null job means playback is running, so the same action toggles between starting
        // and stopping. playScale receives playbackJob, so the next press can see what it stores
        // there.
        if (playbackJob.value == null) {
            playScale(root, scope, player, playbackJob, playingPitch, selectedScale, audioMode, tempo)
        } else {
            stopPlayback(player, playbackJob, playingPitch)
        }
    }
}
