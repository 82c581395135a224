/*
 * Removes the section whose id was fixed at construction, then clears deletingSectionId so no
 * section stays marked for deletion.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class SongEditorDeleteSectionAction(
    private val id: String,
    private val song: MutableState<HarmonettaSong>,
    private val deletingSectionId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        song.removeSection(id)
        deletingSectionId.value = null
    }
}
