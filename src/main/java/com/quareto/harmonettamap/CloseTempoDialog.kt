/*
 * Sets tempoDialog to false every time it runs, even if the dialog is already closed.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class CloseTempoDialog(
    private val tempoDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        tempoDialog.value = false
    }
}
