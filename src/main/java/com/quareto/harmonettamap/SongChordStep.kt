/*
 * Immutable record of one song step: a chord and shape, lyric, beat length (default 4), and
 * optional section grouping with repeat count and pass rule.
 */
package com.quareto.harmonettamap

import java.util.UUID

/**
 * Each new step gets a random UUID string id by default; copy() keeps that id unless one is
 * passed.
 */
data class SongChordStep(
    val id: String = UUID.randomUUID().toString(),
    val chord: ChordSelection,
    val shapeId: String,
    val playbackOctaveOffset: Int = 0,
    val lyric: String = "",
    val beats: Int = 4,
    val sectionTitle: String? = null,
    val sectionRepeatCount: Int = 1,
    val sectionId: String? = null,
    val passRule: SongPassRule = SongPassRule.EVERY_PASS
)
