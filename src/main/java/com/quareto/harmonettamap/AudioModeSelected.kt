/*
 * Handles an audio-mode pick. It calls stopPlayback with the shared player and playback states,
 * stores the new mode in audioMode, and then closes the sound menu.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class AudioModeSelected(
    private val player: TonePlayer,
    private val playbackJob: MutableState<Job?>,
    private val playingPitch: MutableState<PitchClass?>,
    private val audioMode: MutableState<ScaleAudioMode>,
    private val soundMenu: MutableState<Boolean>,
) : (ScaleAudioMode) -> Unit {
    override fun invoke(mode: ScaleAudioMode) {
        stopPlayback(player, playbackJob, playingPitch)
        audioMode.value = mode
        // The menu closes after every pick, even when the same mode is chosen again.
        soundMenu.value = false
    }
}
