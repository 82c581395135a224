/*
 * Handles a pitch-class pick: it calls stopPlayback with the shared player and playback states,
 * then hands the pitch to the onRoot callback.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class ScalePitchSelected(
    private val onRoot: (PitchClass) -> Unit,
    private val player: TonePlayer,
    private val playbackJob: MutableState<Job?>,
    private val playingPitch: MutableState<PitchClass?>,
) : (PitchClass) -> Unit {
    override fun invoke(pitchClass: PitchClass) {
        // This runs before onRoot, so any playback work ends before the root changes.
        stopPlayback(player, playbackJob, playingPitch)
        onRoot(pitchClass)
    }
}
