/*
 * Function object that ignores every corner group it receives, serving as a do-nothing callback.
 */
package com.quareto.harmonettamap

internal object FreePlayKeyboardCornerHandler : (CornerGroup) -> Unit {
    override fun invoke(corner: CornerGroup) {
        // Default no-op corner handler for the free-play keyboard.
    }
}
