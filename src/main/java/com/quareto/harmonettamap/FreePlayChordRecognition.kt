/*
 * Names a set of held MIDI notes by testing every chord quality except POWER5 at every root for an
 * exact pitch-class match, returning at most two names or null.
 */
package com.quareto.harmonettamap

object FreePlayChordRecognition {

    fun nameFor(
        midis: Set<Int>,
        style: NoteNameStyle
    ): String? {
        // The double modulo keeps negative MIDI numbers in 0–11, so -1 becomes 11.
        val pitchClasses = midis
            .map { ((it % 12) + 12) % 12 }
            .toSet()

        if (pitchClasses.size < 3) return null

        val matches = mutableListOf<String>()

        ChordQuality.entries
            .filterNot { it == ChordQuality.POWER5 }
            .forEach { quality ->
                PitchClass.entries.forEach { root ->
                    val expected = quality.intervals
                        .map { (root.semitone + it) % 12 }
                        .toSet()

                    // Exact set equality means extra or missing notes give no name; 60, 64, 67
                    // reduce to {0, 4, 7}.
                    if (expected == pitchClasses) {
                        matches += ChordSelection(
                            root = root,
                            quality = quality
                        ).displayName(style)
                    }
                }
            }

        // Only the first two matches in enum order are kept, joined by " / "; with no match the
        // result is null.
        return matches
            .take(2)
            .takeIf { it.isNotEmpty() }
            ?.joinToString(" / ")
    }
}
