/*
 * Replays the current chord selection through the player each time the callback runs.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

private class PlayChordAction(
    private val player: TonePlayer,
    private val chord: MutableState<ChordSelection>,
) : () -> Unit {
    override fun invoke() = player.play(chord.value)
}
