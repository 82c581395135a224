/*
 * Must be called from a coroutine, and the wait lasts 950 ms.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the playing-key highlight after a short delay. */
suspend fun clearPlayingKeyAfterDelay(playingKeyId: MutableState<Int?>) {
    // If the calling coroutine is cancelled during this wait, playingKeyId is not reset.
    delay(TonePlayer.PLAYBACK_DURATION_MS)
    playingKeyId.value = null
}
