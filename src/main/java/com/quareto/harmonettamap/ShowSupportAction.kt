/*
 * A callback that only sets showSupport to true and never clears it.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

private class ShowSupportAction(
    private val showSupport: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSupport.value = true
    }
}
