/*
 * A callback that only sets showScalePlayer to true, and never sets it back to false.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

private class ShowScalePlayerAction(
    private val showScalePlayer: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showScalePlayer.value = true
    }
}
