/*
 * Adapts a TonePlayer to Compose's DisposableEffectResult, so disposing the effect calls the
 * player's release method.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.DisposableEffectResult

/** Releases the tone player when the screen leaves composition. */
class PlayerDisposable(
    private val player: TonePlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
