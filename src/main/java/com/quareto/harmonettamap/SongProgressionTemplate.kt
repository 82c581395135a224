/*
 * Maps each named progression to a list of pairs of semitone offset from the key and chord
 * quality, then builds one ChordSelection per pair by transposing the key by that offset. The list
 * order is the order the chords come in.
 */
package com.quareto.harmonettamap

/** Common chord-progression starters. */
enum class SongProgressionTemplate(val title: String) {
    ONE_FOUR_FIVE("I–IV–V–I"),
    FIFTIES("I–vi–IV–V (50s)"),
    POP_FOUR("vi–IV–I–V"),
    MAJOR_TWO_FIVE_ONE("Major ii–V–I"),
    MAJOR_TURNAROUND("I–vi–ii–V turnaround"),
    CIRCLE_TURNAROUND("iii–vi–ii–V–I"),
    MINOR_TWO_FIVE_ONE("Minor iiø–V–i"),
    JAZZ_BLUES("12-bar blues");

    fun chords(key: PitchClass): List<ChordSelection> {
        // Offsets 0, 2, 4, 5, 7 and 9 are the major-scale degrees I, ii, iii, IV, V and vi,
        // matching the roman numerals in each title.
        val degrees = when (this) {
            ONE_FOUR_FIVE ->
                listOf(0 to ChordQuality.MAJOR, 5 to ChordQuality.MAJOR, 7 to ChordQuality.MAJOR, 0 to ChordQuality.MAJOR)
            FIFTIES ->
                listOf(0 to ChordQuality.MAJOR, 9 to ChordQuality.MINOR, 5 to ChordQuality.MAJOR, 7 to ChordQuality.MAJOR)
            POP_FOUR ->
                listOf(9 to ChordQuality.MINOR, 5 to ChordQuality.MAJOR, 0 to ChordQuality.MAJOR, 7 to ChordQuality.MAJOR)
            MAJOR_TWO_FIVE_ONE ->
                listOf(2 to ChordQuality.MINOR7, 7 to ChordQuality.DOMINANT7, 0 to ChordQuality.MAJOR7)
            MAJOR_TURNAROUND ->
                listOf(0 to ChordQuality.MAJOR7, 9 to ChordQuality.MINOR7, 2 to ChordQuality.MINOR7, 7 to ChordQuality.DOMINANT7)
            CIRCLE_TURNAROUND ->
                listOf(4 to ChordQuality.MINOR7, 9 to ChordQuality.MINOR7, 2 to ChordQuality.MINOR7,
                    7 to ChordQuality.DOMINANT7, 0 to ChordQuality.MAJOR7)
            MINOR_TWO_FIVE_ONE ->
                listOf(2 to ChordQuality.HALF_DIMINISHED7, 7 to ChordQuality.DOMINANT_FLAT9, 0 to ChordQuality.MINOR)
            JAZZ_BLUES ->
                listOf(0, 0, 0, 0, 5, 5, 0, 0, 7, 5, 0, 7).map { it to ChordQuality.DOMINANT7 }
        }
        return degrees.map { (semitoneOffset, quality) ->
            ChordSelection(key.transposed(semitoneOffset), quality)
        }
    }
}
