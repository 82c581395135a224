/*
 * Decides per zero-based beat index whether a step strikes: CHANGES only on beat 0, alternating on
 * even beats.
 */
package com.quareto.harmonettamap

/** Which beats are struck within a step. */
enum class SongRhythmPattern(val title: String) {
    CHANGES("Chord changes"),
    EVERY_BEAT("Every beat"),
    ONE_AND_THREE("Alternating beats");

    fun strikes(beat: Int): Boolean =
        when (this) {
            CHANGES -> beat == 0
            EVERY_BEAT -> true
            ONE_AND_THREE -> beat % 2 == 0
        }
}
