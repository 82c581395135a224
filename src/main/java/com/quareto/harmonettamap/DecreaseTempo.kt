/*
 * Lowers the tempo by one BPM, with a floor of 40. It calls stopPlayback first, so playback is
 * stopped before the tempo changes.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class DecreaseTempo(
    private val player: TonePlayer,
    private val playbackJob: MutableState<Job?>,
    private val playingPitch: MutableState<PitchClass?>,
    private val tempo: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        stopPlayback(player, playbackJob, playingPitch)
        // Example: 41 becomes 40, 40 stays 40 and 40.5 becomes 40. The value is not rounded, so a
        // fractional tempo stays fractional.
        tempo.floatValue = (tempo.floatValue - 1f).coerceAtLeast(40f)
    }
}
