/*
 * The music rules the main screen rests on: transposition, note names, the voicings found for a
 * chord, corner transposition and free-play chord recognition.
 */
package com.quareto.harmonettamap

import com.quareto.harmonettamap.ChordQuality.*
import com.quareto.harmonettamap.NoteNameStyle.ENGLISH
import com.quareto.harmonettamap.NoteNameStyle.SOLFEGE
import com.quareto.harmonettamap.PitchClass.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MusicRulesTest {
    @Test
    fun transpositionWrapsBothWays() {
        // C is 0 in PitchClass order, so stepping down one from C wraps round to B at 11.
        assertEquals(B, C.transposed(-1))
        // A is 9; 9 − 14 = −5, which wraps to 7, G.
        assertEquals(G, A.transposed(-14))
        // B is 11; 11 + 13 = 24, which wraps to 0, C.
        assertEquals(C, B.transposed(13))
        // D is 2; 2 − 6 = −4, which wraps to 8, G♯.
        assertEquals(G_SHARP, D.transposed(-6))
        // Chord tones above the octave wrap too: B half-diminished is B D F A.
        assertEquals(listOf(D, F, A, B), ChordSelection(B, HALF_DIMINISHED7).chordPitches)
    }

    @Test
    fun namesFollowTheStyle() {
        // With the flag true, a black key gives both spellings with the sharp first, while a white
        // key keeps its single name.
        assertEquals("C♯/D♭", C_SHARP.displayName(ENGLISH, true))
        assertEquals("Do♯/Re♭", C_SHARP.displayName(SOLFEGE, true))
        assertEquals("E", E.displayName(ENGLISH, true))
        // A bass note follows the chord name after a slash, spelled in the same style.
        assertEquals("Sol7/Si", ChordSelection(G, DOMINANT7, B).displayName(SOLFEGE))
    }

    /**
     * Each C major voicing sounds C, E and G and no other pitch class; toSet lets notes be
     * doubled. The first voicing is the easiest one: one touch on the C major-base corner.
     */
    @Test
    fun voicingsPlayExactlyTheChordAndEasiestComeFirst() {
        val major = HarmonettaLayout.voicings(ChordSelection(C))
        assertTrue(major.isNotEmpty())
        major.forEach { assertEquals(setOf(C, E, G), HarmonettaLayout.pitchesFor(it).toSet()) }
        val first = HarmonettaLayout.corners.first { it.id == major.first().cornerId }
        assertEquals(C to CornerKind.MAJOR_BASE, first.root to first.kind)
        assertEquals(1, HarmonettaLayout.touchCount(major.first()))
        // A voicing's id is its sorted key ids joined by hyphens, so the same keys always give the
        // same id.
        assertEquals(major.first().keyIds.sorted().joinToString("-"), major.first().id)
        // A bass note joins the shape; a chord without a triad gets corner-free shapes.
        HarmonettaLayout.voicings(ChordSelection(C, MAJOR, D)).forEach { assertEquals(setOf(C, D, E, G), HarmonettaLayout.pitchesFor(it).toSet()) }
        // Diminished seventh has no triad, so none of its shapes uses a corner and each takes four
        // touches.
        val dim7 = HarmonettaLayout.voicings(ChordSelection(C, DIMINISHED7))
        assertTrue(dim7.isNotEmpty() && dim7.all { it.cornerId == null && HarmonettaLayout.touchCount(it) == 4 })
        // Sorting leaves the list unchanged only if the touch counts never go down along it.
        val touches = HarmonettaLayout.voicings(ChordSelection(A, MINOR7)).map(HarmonettaLayout::touchCount)
        assertEquals(touches.sorted(), touches)
    }

    @Test
    fun cornerTranspositionKeepsTheQualityAndPicksTheCornerShape() {
        val corner = HarmonettaLayout.corners.first { it.root == A && it.kind == CornerKind.MINOR_RAISED }
        assertEquals(ChordSelection(A, MINOR7), ChordSelection(C, MINOR7).transposedUsing(corner))
        // The corner kind comes from the quality: major seventh and sharp-nine dominant use the
        // major base, minor seventh uses the raised minor, and sus4 has none.
        assertEquals(CornerKind.MAJOR_BASE, ChordSelection(C, MAJOR7).transpositionCornerKind())
        assertEquals(CornerKind.MINOR_RAISED, ChordSelection(C, MINOR7).transpositionCornerKind())
        assertEquals(CornerKind.MAJOR_BASE, ChordSelection(C, DOMINANT_SHARP9).transpositionCornerKind())
        assertNull(ChordSelection(C, SUS4).transpositionCornerKind())
        val voicings = HarmonettaLayout.voicings(ChordSelection(A, MINOR))
        // closestVoicingIndex has to find a voicing, and the voicing at that index sits on the
        // very corner that was passed in.
        assertEquals(corner.id, voicings[HarmonettaLayout.closestVoicingIndex(voicings, corner)!!].cornerId)
    }

    @Test
    fun recognitionNamesExactPitchSets() {
        // Reduced mod 12, 48, 76 and 91 give 0, 4 and 7, that is C, E and G across three octaves,
        // so spacing and octave don't change the name.
        assertEquals("C", FreePlayChordRecognition.nameFor(setOf(48, 76, 91), ENGLISH))
        // 57, 60, 64 and 67 reduce to A, C, E and G. That set has two names, and both are listed
        // with C6 first.
        assertEquals("C6 / Am7", FreePlayChordRecognition.nameFor(setOf(57, 60, 64, 67), ENGLISH))
        assertEquals("Rem", FreePlayChordRecognition.nameFor(setOf(62, 65, 69), SOLFEGE))
        // C, G and C reduce to only two pitch classes, which gets no name; the cluster C, C♯, D
        // gets none either.
        assertNull(FreePlayChordRecognition.nameFor(setOf(60, 67, 72), ENGLISH))
        assertNull(FreePlayChordRecognition.nameFor(setOf(60, 61, 62), ENGLISH))
    }
}
