/*
 * A no-argument callback that writes true into the showSupport state it was given when invoked.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Shows the support view. */
internal class OpenSupportAction(
    private val showSupport: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSupport.value = true
    }
}
