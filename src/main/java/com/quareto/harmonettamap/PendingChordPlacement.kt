package com.quareto.harmonettamap

private data class PendingChordPlacement(
    val chordId: String,
    val destinationSectionId: String
)
