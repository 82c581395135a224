/*
 * Flips the shared compact flag on each call, switching the editor between its two layouts.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class SongEditorCompactToggleAction(
    private val compact: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        compact.value = !compact.value
    }
}
