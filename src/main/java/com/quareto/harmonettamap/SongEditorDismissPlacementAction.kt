/*
 * Drops a pending chord placement by setting it to null, without touching the song.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class SongEditorDismissPlacementAction(
    private val pendingChordPlacement: MutableState<PendingChordPlacement?>
) : () -> Unit {
    override fun invoke() {
        pendingChordPlacement.value = null
    }
}
