/*
 * A no-argument callback that only sets showSongs to true and leaves every chord state untouched.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Shows the songs view without changing the current chord selection. */
internal class OpenSongsFromPanelAction(
    private val showSongs: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSongs.value = true
    }
}
