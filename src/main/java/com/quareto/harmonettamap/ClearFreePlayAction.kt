/*
 * A no-argument callback that calls clearFreePlayTouches with the player and the key-id and
 * base-MIDI sets.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Clears all held pitches and expands the free-play panel. */
internal class ClearFreePlayAction(
    private val player: TonePlayer,
    private val freePlayKeyIds: MutableState<Set<Int>>,
    private val freePlayBaseMidis: MutableState<Set<Int>>,
    private val freePlayExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        clearFreePlayTouches(player, freePlayKeyIds, freePlayBaseMidis)
        // This runs only after the clear call returns, so the expanded flag is set once the held
        // touches have been cleared.
        freePlayExpanded.value = true
    }
}
