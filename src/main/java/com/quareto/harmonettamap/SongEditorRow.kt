/*
 * Value pairing an optional section id with an optional step index, both null by default, and the
 * editor's rows for a song: each section's header, then, unless the section is collapsed, its
 * steps in stored order.
 */
package com.quareto.harmonettamap

internal data class SongEditorRow(
    val sectionId: String? = null,
    val stepIndex: Int? = null
)

internal fun songEditorRows(song: HarmonettaSong): List<SongEditorRow> = song.sections.flatMap { section ->
    listOf(SongEditorRow(section.id)) +
        if (section.isCollapsed) emptyList()
        else song.steps.indices.filter { song.steps[it].sectionId == section.id }.map { SongEditorRow(section.id, it) }
}
