/*
 * Takes a slider BPM value and stores it rounded to a whole number. It calls stopPlayback first,
 * so playback is stopped before the tempo changes.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlin.math.roundToInt

internal class TempoSliderChanged(
    private val player: TonePlayer,
    private val playbackJob: MutableState<Job?>,
    private val playingPitch: MutableState<PitchClass?>,
    private val tempo: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(bpm: Float) {
        stopPlayback(player, playbackJob, playingPitch)
        // roundToInt rounds half up, so 120.4 becomes 120 and 120.5 becomes 121. No range clamp is
        // applied here.
        tempo.floatValue = bpm.roundToInt().toFloat()
    }
}
