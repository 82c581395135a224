/*
 * Sets tempoDialog to true every time it runs, even if the dialog is already open.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class OpenTempoDialog(
    private val tempoDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        tempoDialog.value = true
    }
}
