/*
 * A callback taking two sets, key ids and base MIDI values, that forwards them unchanged to
 * updateFreePlayTouches. It also passes the player, the free-play mode, key-id, base-MIDI and
 * octave-offset states, and the last-played label.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Forwards changed free-play touches to the screen's handler. */
internal class FreePlayTouchHandler(
    private val player: TonePlayer,
    private val freePlayMode: MutableState<Boolean>,
    private val freePlayKeyIds: MutableState<Set<Int>>,
    private val freePlayBaseMidis: MutableState<Set<Int>>,
    private val freePlayOctaveOffset: MutableState<Int>,
    private val lastPlayedLabel: MutableState<String>
) : (Set<Int>, Set<Int>) -> Unit {
    override fun invoke(keyIds: Set<Int>, baseMidis: Set<Int>) {
        // The incoming sets come last, after the stored state holders, so the callee sees both the
        // held sets and the new ones.
        updateFreePlayTouches(
            player,
            freePlayMode,
            freePlayKeyIds,
            freePlayBaseMidis,
            freePlayOctaveOffset,
            lastPlayedLabel,
            keyIds,
            baseMidis
        )
    }
}
