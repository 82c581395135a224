/*
 * Abandons the edit. It clears the stored draft and hides the discard prompt, and only then runs
 * onClose.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class SongEditorDiscardAction(
    private val store: SongLibraryStore,
    private val onClose: () -> Unit,
    private val discardPrompt: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        store.clearDraft()
        discardPrompt.value = false
        onClose()
    }
}
