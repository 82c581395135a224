/*
 * Sets the count on the section with the captured id, storing a new song copy; the other sections
 * are kept as they are.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class SetSectionCountAction(
    private val songState: MutableState<HarmonettaSong>,
    private val section: SongSection
) : (Int) -> Unit by { count ->
    songState.value = songState.value.copy(
        sections = songState.value.sections.map { if (it.id == section.id) it.copy(repeatCount = count) else it }
    )
}
