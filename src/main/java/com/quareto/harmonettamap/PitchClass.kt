/*
 * The twelve pitch classes in chromatic order, with their semitone above C, wrapping transposition
 * and their names in each note-name style.
 */
package com.quareto.harmonettamap

enum class PitchClass(val semitone: Int) {
    C(0), C_SHARP(1), D(2), D_SHARP(3), E(4), F(5), F_SHARP(6), G(7), G_SHARP(8), A(9), A_SHARP(10), B(11);

    /** floorMod keeps negative steps in 0–11, so C transposed by −1 is B. */
    fun transposed(semitones: Int): PitchClass = entries[Math.floorMod(semitone + semitones, 12)]

    /** With withFlat, a sharp pitch is also named by its flat twin, e.g. "C♯/D♭". */
    fun displayName(style: NoteNameStyle, withFlat: Boolean = false): String {
        val name = style.noteNames[semitone]
        return if (withFlat && name.endsWith("♯")) "$name/${style.noteNames[semitone + 1]}♭" else name
    }
}
