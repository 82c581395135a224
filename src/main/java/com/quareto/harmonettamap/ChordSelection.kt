/*
 * Immutable choice of root, quality and optional bass, from which pitch sets, playback notes, a
 * display label and per-pitch intervals are derived on each access.
 */
package com.quareto.harmonettamap

data class ChordSelection(
    val root: PitchClass = PitchClass.C,
    val quality: ChordQuality = ChordQuality.MAJOR,
    val bass: PitchClass? = null
) {
    val chordPitches: List<PitchClass>
        get() = quality.intervals.map(root::transposed).distinct().sortedBy { it.semitone }

    /**
     * The bass is appended even when it is already a chord tone, so it may repeat here;
     * pitchClasses collapses such duplicates.
     */
    val requiredPitches: List<PitchClass>
        get() = chordPitches + listOfNotNull(bass)

    val pitchClasses: Set<PitchClass>
        get() = requiredPitches.toSet()

    /**
     * Chord tones sit at semitone + 60 and the bass an octave lower at + 48, then all are sorted
     * ascending.
     */
    val playbackMidis: List<Int>
        get() = (chordPitches.map { it.semitone + 60 } + listOfNotNull(bass?.let { it.semitone + 48 }))
            .sorted()

    fun displayName(style: NoteNameStyle): String =
        root.displayName(style) +
            quality.symbol +
            (bass?.let { "/${it.displayName(style)}" }.orEmpty())

    /**
     * Adding 12 keeps the difference non-negative when the pitch lies below the root, e.g. (2 − 9
     * + 12) % 12 = 5.
     */
    fun intervalFor(pitch: PitchClass): Int = (pitch.semitone - root.semitone + 12) % 12
}
