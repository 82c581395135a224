/*
 * Inserts a new empty section, numbered from the current count, just after the captured one,
 * stamps updatedAt and marks the new section as just added.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class AddSectionAfter(
    private val section: SongSection,
    private val songState: MutableState<HarmonettaSong>,
    private val newSectionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val song = songState.value
        val added = SongSection(id = haNewId("sec"), name = "Section ${song.sections.size + 1}")
        val sections = song.sections.toMutableList()
        // An unknown section gives -1, so the new one goes first.
        sections.add(sections.indexOfFirst { it.id == section.id } + 1, added)
        songState.value = song.copy(sections = sections, updatedAt = haNow())
        newSectionId.value = added.id
    }
}
