/*
 * Function object that ignores every key it receives, a do-nothing callback.
 */
package com.quareto.harmonettamap

internal object FreePlayKeyboardKeyHandler : (HarmonettaKey) -> Unit {
    override fun invoke(key: HarmonettaKey) {
        // Default no-op key handler for the free-play keyboard.
    }
}
