/*
 * Raises the tempo by one BPM, with a ceiling of 220. It calls stopPlayback first, so playback is
 * stopped before the tempo changes.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class IncreaseTempo(
    private val player: TonePlayer,
    private val playbackJob: MutableState<Job?>,
    private val playingPitch: MutableState<PitchClass?>,
    private val tempo: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        stopPlayback(player, playbackJob, playingPitch)
        // Example: 219 becomes 220, 220 stays 220 and 219.5 becomes 220. The value is not rounded,
        // so a fractional tempo stays fractional.
        tempo.floatValue = (tempo.floatValue + 1f).coerceAtMost(220f)
    }
}
