/*
 * Moves a section one place up (-1) or down (+1) among the song's sections; a move past either
 * end changes nothing.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class MoveSection(
    private val songState: MutableState<HarmonettaSong>,
    private val section: SongSection,
) : (Int) -> Unit {
    override fun invoke(direction: Int) {
        val sections = songState.value.sections.toMutableList()
        val from = sections.indexOfFirst { it.id == section.id }
        val to = from + direction
        if (from < 0 || to !in sections.indices) return
        sections.add(to, sections.removeAt(from))
        songState.value = songState.value.copy(sections = sections)
    }
}
