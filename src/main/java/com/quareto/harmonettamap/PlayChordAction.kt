/*
 * A no-argument callback that passes the current chord.value to the player's play method and
 * writes no state.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Replays the chosen chord without changing its composition or transposition. */
internal class PlayChordAction(
    private val player: TonePlayer,
    private val chord: MutableState<ChordSelection>
) : () -> Unit {
    override fun invoke() {
        player.play(chord.value)
    }
}
