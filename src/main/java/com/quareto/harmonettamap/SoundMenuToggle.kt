/*
 * Writes the given open flag straight into the soundMenu state, for either value.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class SoundMenuToggle(
    private val soundMenu: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(open: Boolean) {
        soundMenu.value = open
    }
}
