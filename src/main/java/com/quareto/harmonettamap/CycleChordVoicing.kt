/*
 * Moves a chord step's voicing forward or back through a ranked list, wrapping at either end, and
 * writes the chosen shape id into the song.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class CycleChordVoicing(
    private val ranked: List<HarmonettaVoicing>,
    private val step: SongChordStep,
    private val songState: MutableState<HarmonettaSong>,
) : (Int) -> Unit {
    override fun invoke(direction: Int) {
        if (ranked.isEmpty()) return
        // A shape id missing from the list counts as index 0.
        val current = ranked.indexOfFirst { it.id == step.shapeId }.coerceAtLeast(0)
        // Adding the size keeps the sum non-negative when stepping back: with 4 voicings at index
        // 0 and a direction of -1, (0 - 1 + 4) % 4 = 3.
        val nextIndex = (current + direction + ranked.size) % ranked.size
        val song = songState.value
        songState.value = song.copy(
            steps = song.steps.map {
                if (it.id == step.id) it.copy(shapeId = ranked[nextIndex].id) else it
            },
        )
    }
}
