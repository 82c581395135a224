/*
 * Handles a scale pick: it calls stopPlayback with the shared player and playback states, then
 * writes the chosen scale into selectedScale.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class ScaleSelected(
    private val player: TonePlayer,
    private val playbackJob: MutableState<Job?>,
    private val playingPitch: MutableState<PitchClass?>,
    private val selectedScale: MutableState<HarmonettaScale>,
) : (HarmonettaScale) -> Unit {
    override fun invoke(scale: HarmonettaScale) {
        // This comes before the write, so a running sequence never carries on after the scale has
        // been replaced.
        stopPlayback(player, playbackJob, playingPitch)
        selectedScale.value = scale
    }
}
