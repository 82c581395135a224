/*
 * Wraps stopPlayback as a no-argument callback bound to one player and the shared job and
 * playing-pitch states.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class StopPlaybackAction(
    private val player: TonePlayer,
    private val playbackJob: MutableState<Job?>,
    private val playingPitch: MutableState<PitchClass?>,
) : () -> Unit {
    override fun invoke() {
        stopPlayback(player, playbackJob, playingPitch)
    }
}
