/*
 * A no-argument callback that writes true into the showScalePlayer state it was given when
 * invoked.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Shows the scale player. */
internal class OpenScalePlayerAction(
    private val showScalePlayer: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showScalePlayer.value = true
    }
}
