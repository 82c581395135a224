/*
 * Marks this step as pending deletion by storing its id; the song is not changed here.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class ConfirmChordDelete(
    private val step: SongChordStep,
    private val deletingStepId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deletingStepId.value = step.id
    }
}
