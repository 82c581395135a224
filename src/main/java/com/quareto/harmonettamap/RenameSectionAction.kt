/*
 * Renames only the section whose id matches the captured section, storing a new song copy and
 * leaving other sections unchanged.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class RenameSectionAction(
    private val songState: MutableState<HarmonettaSong>,
    private val section: SongSection
) : (String) -> Unit by { name ->
    songState.value = songState.value.copy(
        sections = songState.value.sections.map { if (it.id == section.id) it.copy(name = name) else it }
    )
}
