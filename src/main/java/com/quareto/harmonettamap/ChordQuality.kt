/*
 * Chord qualities in the order of the song exchange format: the symbol written after the root, a
 * short picker name, a long label, the picker group and the semitones above the root.
 */
package com.quareto.harmonettamap

/**
 * Each entry's intervals are semitones above the root and may pass the octave, as with ninths at
 * 14, elevenths at 17 and thirteenths at 21. transpositionCornerKind looks only at their folded
 * set. A quality counts as major when that set holds 0, 4 and 7, and as minor when it holds 0, 3
 * and 7. Any other quality is left out of corner transposition.
 */
enum class ChordQuality(
    val symbol: String,
    val shortName: String,
    val label: String,
    val category: ChordCategory,
    val intervals: List<Int>
) {
    /**
     * The plain triad 0, 4, 7 is the set that every quality mapped to MAJOR_BASE must contain.
     */
    MAJOR("", "maj", "Major", ChordCategory.BASIC, listOf(0, 4, 7)),
    MINOR("m", "min", "Minor", ChordCategory.BASIC, listOf(0, 3, 7)),
    DIMINISHED("dim", "dim", "Diminished", ChordCategory.BASIC, listOf(0, 3, 6)),
    AUGMENTED("+", "aug", "Augmented", ChordCategory.BASIC, listOf(0, 4, 8)),
    /**
     * The suspended chords replace the third, so like POWER5 they fail both triad tests and get no
     * corner kind.
     */
    SUS2("sus2", "sus2", "Suspended second", ChordCategory.BASIC, listOf(0, 2, 7)),
    SUS4("sus4", "sus4", "Suspended fourth", ChordCategory.BASIC, listOf(0, 5, 7)),
    POWER5("5", "5", "Power fifth", ChordCategory.BASIC, listOf(0, 7)),
    SIXTH("6", "6", "Sixth", ChordCategory.BASIC, listOf(0, 4, 7, 9)),
    MINOR6("m6", "m6", "Minor sixth", ChordCategory.BASIC, listOf(0, 3, 7, 9)),
    /**
     * The 14 folds to 2, so normalizedIntervals is {0, 2, 4, 7} and the chord still counts as
     * major.
     */
    ADD9("add9", "add9", "Added ninth", ChordCategory.BASIC, listOf(0, 4, 7, 14)),
    MINOR_ADD9("m(add9)", "madd9", "Minor added ninth", ChordCategory.BASIC, listOf(0, 3, 7, 14)),
    SIX_NINE("6/9", "6/9", "Six-nine", ChordCategory.BASIC, listOf(0, 4, 7, 9, 14)),
    DOMINANT7("7", "7", "Dominant seventh", ChordCategory.SEVENTH, listOf(0, 4, 7, 10)),
    MAJOR7("maj7", "maj7", "Major seventh", ChordCategory.SEVENTH, listOf(0, 4, 7, 11)),
    MINOR7("m7", "m7", "Minor seventh", ChordCategory.SEVENTH, listOf(0, 3, 7, 10)),
    DIMINISHED7("dim7", "dim7", "Diminished seventh", ChordCategory.SEVENTH, listOf(0, 3, 6, 9)),
    /**
     * With a flat fifth (6) and no 7 it fails both triad tests, as DIMINISHED and DIMINISHED7 do.
     */
    HALF_DIMINISHED7("m7♭5", "m7♭5", "Half-diminished seventh", ChordCategory.SEVENTH, listOf(0, 3, 6, 10)),
    /**
     * Folds to {0, 3, 7, 11}, so the major test fails, the minor test passes and the chord maps to
     * MINOR_RAISED.
     */
    MINOR_MAJOR7("m(maj7)", "mMaj7", "Minor major seventh", ChordCategory.SEVENTH, listOf(0, 3, 7, 11)),
    AUGMENTED_MAJOR7("+maj7", "+maj7", "Augmented major seventh", ChordCategory.SEVENTH, listOf(0, 4, 8, 11)),
    DOMINANT7_SUS4("7sus4", "7sus4", "Dominant seventh, suspended fourth", ChordCategory.SEVENTH, listOf(0, 5, 7, 10)),
    DOMINANT9("9", "9", "Dominant ninth", ChordCategory.EXTENDED, listOf(0, 4, 7, 10, 14)),
    MAJOR9("maj9", "maj9", "Major ninth", ChordCategory.EXTENDED, listOf(0, 4, 7, 11, 14)),
    MINOR9("m9", "m9", "Minor ninth", ChordCategory.EXTENDED, listOf(0, 3, 7, 10, 14)),
    /**
     * The 17 folds to 5, so the set holds both 4 and 5, and the major test still passes.
     */
    DOMINANT11("11", "11", "Dominant eleventh", ChordCategory.EXTENDED, listOf(0, 4, 7, 10, 14, 17)),
    MAJOR11("maj11", "maj11", "Major eleventh", ChordCategory.EXTENDED, listOf(0, 4, 7, 11, 14, 17)),
    MINOR11("m11", "m11", "Minor eleventh", ChordCategory.EXTENDED, listOf(0, 3, 7, 10, 14, 17)),
    DOMINANT13("13", "13", "Dominant thirteenth", ChordCategory.EXTENDED, listOf(0, 4, 7, 10, 14, 21)),
    MAJOR13("maj13", "maj13", "Major thirteenth", ChordCategory.EXTENDED, listOf(0, 4, 7, 11, 14, 21)),
    MINOR13("m13", "m13", "Minor thirteenth", ChordCategory.EXTENDED, listOf(0, 3, 7, 10, 14, 21)),
    /**
     * The altered fifth replaces 7, so 7♭5, 7♯5, 9♭5 and 9♯5 get no corner kind. The other altered
     * chords keep 0, 4 and 7 and map to MAJOR_BASE, except 7alt.
     */
    DOMINANT_FLAT5("7♭5", "7♭5", "Dominant seventh, flat fifth", ChordCategory.ALTERED, listOf(0, 4, 6, 10)),
    DOMINANT_SHARP5("7♯5", "7♯5", "Dominant seventh, sharp fifth", ChordCategory.ALTERED, listOf(0, 4, 8, 10)),
    DOMINANT_FLAT9("7♭9", "7♭9", "Dominant seventh, flat ninth", ChordCategory.ALTERED, listOf(0, 4, 7, 10, 13)),
    DOMINANT_SHARP9("7♯9", "7♯9", "Dominant seventh, sharp ninth", ChordCategory.ALTERED, listOf(0, 4, 7, 10, 15)),
    NINTH_FLAT5("9♭5", "9♭5", "Ninth, flat fifth", ChordCategory.ALTERED, listOf(0, 4, 6, 10, 14)),
    NINTH_SHARP5("9♯5", "9♯5", "Ninth, sharp fifth", ChordCategory.ALTERED, listOf(0, 4, 8, 10, 14)),
    DOMINANT_SHARP11("7♯11", "7♯11", "Dominant seventh, sharp eleventh", ChordCategory.ALTERED, listOf(0, 4, 7, 10, 18)),
    DOMINANT_FLAT13("7♭13", "7♭13", "Dominant seventh, flat thirteenth", ChordCategory.ALTERED, listOf(0, 4, 7, 10, 20)),
    THIRTEENTH_FLAT9("13♭9", "13♭9", "Thirteenth, flat ninth", ChordCategory.ALTERED, listOf(0, 4, 7, 10, 13, 21)),
    /**
     * No fifth is listed, so normalizedIntervals is {0, 1, 3, 4, 8, 10}. That set lacks 7, so this
     * quality gets no corner kind.
     */
    ALTERED_DOMINANT("7alt", "7alt", "Altered dominant", ChordCategory.ALTERED, listOf(0, 4, 10, 13, 15, 20));

    /** The intervals folded into one octave, e.g. a ninth (14) becomes 2. */
    val normalizedIntervals: Set<Int> = intervals.map { it % 12 }.toSet()
}
