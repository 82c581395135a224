/*
 * Moves a chord step one place up (-1) or down (+1) among the steps of its own section by swapping
 * it with its neighbour there; a move past either end changes nothing.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class MoveChord(
    private val index: Int,
    private val songState: MutableState<HarmonettaSong>,
    private val step: SongChordStep,
) : (Int) -> Unit {
    override fun invoke(direction: Int) {
        val steps = songState.value.steps.toMutableList()
        val sectionIndices = steps.indices.filter { steps[it].sectionId == step.sectionId }
        val position = sectionIndices.indexOf(index)
        val target = sectionIndices.getOrNull(position + direction)
        if (position < 0 || target == null) return
        steps[index] = steps[target].also { steps[target] = steps[index] }
        songState.value = songState.value.copy(steps = steps)
    }
}
