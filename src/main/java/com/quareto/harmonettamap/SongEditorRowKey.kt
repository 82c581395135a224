/*
 * The stable key of one editor row: a section header is keyed by its section id, a chord step by
 * its step id, so rows keep their identity when others are added, moved or removed. Compose may
 * ask for keys of a row list built before the latest edit; a step index past the end then stands
 * for itself until the rows are rebuilt.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class SongEditorRowKey(
    private val songState: MutableState<HarmonettaSong>,
) : (SongEditorRow) -> Any {
    override fun invoke(row: SongEditorRow): Any =
        row.stepIndex?.let { "step:" + (songState.value.steps.getOrNull(it)?.id ?: it) } ?: "section:${row.sectionId}"
}
