/*
 * Private value pairing an optional section id with an optional step index, both null by default.
 */
package com.quareto.harmonettamap

private data class SongEditorRow(
    val sectionId: String? = null,
    val stepIndex: Int? = null
)
