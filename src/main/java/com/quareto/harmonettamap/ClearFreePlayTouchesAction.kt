/*
 * Holds the state needed to clear free-play touches and runs that clear as one callback.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

private class ClearFreePlayTouchesAction(
    private val player: TonePlayer,
    private val freePlayKeyIds: MutableState<Set<Int>>,
    private val freePlayBaseMidis: MutableState<Set<Int>>,
    private val freePlayExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        clearFreePlayTouches(player, freePlayKeyIds, freePlayBaseMidis)
        // This runs after the clear, so the action always leaves freePlayExpanded true, whatever
        // it was before.
        freePlayExpanded.value = true
    }
}
