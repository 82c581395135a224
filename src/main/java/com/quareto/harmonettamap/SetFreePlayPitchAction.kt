/*
 * Binds the player, octave offset and held base notes into an (Int) -> Unit callback that forwards
 * each value to setFreePlayPitch.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

private class SetFreePlayPitchAction(
    private val player: TonePlayer,
    private val freePlayOctaveOffset: MutableState<Int>,
    private val freePlayBaseMidis: MutableState<Set<Int>>,
) : (Int) -> Unit {
    override fun invoke(value: Int) = setFreePlayPitch(player, freePlayOctaveOffset, freePlayBaseMidis, value)
}
