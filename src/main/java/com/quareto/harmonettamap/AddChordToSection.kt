/*
 * Opens the add-chord chooser for one section: the section's id travels in addingToSectionId and
 * the chooser flag is set.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class AddChordToSection(
    private val section: SongSection,
    private val songState: MutableState<HarmonettaSong>,
    private val addingToSectionId: MutableState<String?>,
    private val chooser: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        addingToSectionId.value = section.id
        chooser.value = true
    }
}
