/*
 * Cancels a pending section deletion by clearing deletingSectionId, leaving the song unchanged.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class SongEditorCancelDeleteAction(
    private val deletingSectionId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        deletingSectionId.value = null
    }
}
