/*
 * Copies a chord step under a fresh random id, inserts the copy right after the last step of the
 * same section, and stores the new id in shared state.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import java.util.UUID

internal class DuplicateChordStep(
    private val step: SongChordStep,
    private val songState: MutableState<HarmonettaSong>,
    private val newStepId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // If no step shares the section, indexOfLast returns -1, so the copy is inserted at
        // position 0.
        val idx = songState.value.steps.indexOfLast { it.sectionId == step.sectionId }
        val duplicate = step.copy(id = UUID.randomUUID().toString())
        val song = songState.value
        songState.value = song.copy(
            steps = song.steps.toMutableList().also { it.add(idx + 1, duplicate) },
        )
        newStepId.value = duplicate.id
    }
}
