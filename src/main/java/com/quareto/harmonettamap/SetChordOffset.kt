/*
 * Sets one chord step's offset by rebuilding the song with a mapped step list; other steps are
 * kept, and an unmatched id changes no step.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class SetChordOffset(
    private val songState: MutableState<HarmonettaSong>,
    private val step: SongChordStep,
) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        val song = songState.value
        songState.value = song.copy(
            steps = song.steps.map {
                if (it.id == step.id) it.copy(playbackOctaveOffset = offset) else it
            },
        )
    }
}
