/*
 * Hides the discard prompt only, leaving the song and the stored draft unchanged.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class SongEditorKeepEditingAction(
    private val discardPrompt: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        discardPrompt.value = false
    }
}
