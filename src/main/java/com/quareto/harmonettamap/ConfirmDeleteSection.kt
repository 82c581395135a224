/*
 * Marks a section as pending deletion by storing its id, which opens the delete prompt; the song
 * is not changed here.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteSection(
    private val section: SongSection,
    private val deletingSectionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deletingSectionId.value = section.id
    }
}
