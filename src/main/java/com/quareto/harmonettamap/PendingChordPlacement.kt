/*
 * Pairs a chord id with the id of its destination section.
 */
package com.quareto.harmonettamap

internal data class PendingChordPlacement(
    val chordId: String,
    val destinationSectionId: String
)
