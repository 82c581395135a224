/*
 * Copies a section and its chord steps under new ids and places the copy right after the
 * original; the copied steps keep their order and are appended to the step list.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import java.util.UUID

internal class DuplicateSection(
    private val songState: MutableState<HarmonettaSong>,
    private val section: SongSection,
) : () -> Unit {
    override fun invoke() {
        val song = songState.value
        val copy = section.copy(id = haNewId("sec"))
        val sections = song.sections.toMutableList()
        sections.add(sections.indexOfFirst { it.id == section.id } + 1, copy)
        val steps = song.steps.filter { it.sectionId == section.id }
            .map { it.copy(id = UUID.randomUUID().toString(), sectionId = copy.id) }
        songState.value = song.copy(sections = sections, steps = song.steps + steps)
    }
}
