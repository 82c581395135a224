/*
 * Keeps unsaved work. It stores song.value as a draft at the moment of the call, hides the discard
 * prompt, and then closes through onClose.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class SongEditorSaveDraftAction(
    private val store: SongLibraryStore,
    private val onClose: () -> Unit,
    private val song: MutableState<HarmonettaSong>,
    private val discardPrompt: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        store.saveDraft(song.value)
        discardPrompt.value = false
        onClose()
    }
}
