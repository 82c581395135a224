/*
 * Immutable song record: name, optional key, tempo, time signature, rhythm and click, with its
 * sections and the chord steps that point at them. A new song gets a random UUID string id.
 */
package com.quareto.harmonettamap

import java.util.UUID

data class HarmonettaSong(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val key: PitchClass? = null,
    val tempoBPM: Int = 100,
    val timeSignatureNumerator: Int = 4,
    val timeSignatureDenominator: Int = 4,
    val rhythmPattern: SongRhythmPattern = SongRhythmPattern.CHANGES,
    val clickEnabled: Boolean = true,
    val sections: List<SongSection> = emptyList(),
    val steps: List<SongChordStep> = emptyList(),
    val updatedAt: Long = System.currentTimeMillis()
)
