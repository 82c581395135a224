/*
 * Stores this step's id as the browser target in shared state.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class OpenChordBrowser(
    private val step: SongChordStep,
    private val browserStepId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        browserStepId.value = step.id
    }
}
