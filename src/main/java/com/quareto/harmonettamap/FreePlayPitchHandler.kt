/*
 * A pitch callback that passes the given Int to setFreePlayPitch. It also passes the player, the
 * octave offset state and the base MIDI set, and keeps no state of its own.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Forwards a free-play pitch change to the screen's handler. */
internal class FreePlayPitchHandler(
    private val player: TonePlayer,
    private val freePlayOctaveOffset: MutableState<Int>,
    private val freePlayBaseMidis: MutableState<Set<Int>>
) : (Int) -> Unit {
    override fun invoke(pitch: Int) {
        setFreePlayPitch(player, freePlayOctaveOffset, freePlayBaseMidis, pitch)
    }
}
