/*
 * Removes every chord step of one section and keeps the section itself.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class ClearSection(
    private val songState: MutableState<HarmonettaSong>,
    private val section: SongSection,
) : () -> Unit {
    override fun invoke() {
        songState.value = songState.value.copy(steps = songState.value.steps.filterNot { it.sectionId == section.id })
    }
}
