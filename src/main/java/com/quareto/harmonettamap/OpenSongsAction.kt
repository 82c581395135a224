/*
 * A no-argument callback that writes true into the showSongs state it was given.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Shows the songs view. */
internal class OpenSongsAction(
    private val showSongs: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSongs.value = true
    }
}
