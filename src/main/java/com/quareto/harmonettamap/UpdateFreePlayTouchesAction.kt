/*
 * Routes touch changes from the free-play keys to updateFreePlayTouches, with the player and all
 * free-play state bound at construction.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

private class UpdateFreePlayTouchesAction(
    private val player: TonePlayer,
    private val freePlayMode: MutableState<Boolean>,
    private val freePlayKeyIds: MutableState<Set<Int>>,
    private val freePlayBaseMidis: MutableState<Set<Int>>,
    private val freePlayOctaveOffset: MutableState<Int>,
    private val lastPlayedLabel: MutableState<String>,
) : (Set<Int>, Set<Int>) -> Unit {
    /**
     * The previous and current touch sets are passed on unchanged, along with the mode flag, held
     * keys, base notes, octave offset and label. Any comparison between the two sets is left to
     * updateFreePlayTouches.
     */
    override fun invoke(oldTouches: Set<Int>, newTouches: Set<Int>) =
        updateFreePlayTouches(
            player = player,
            freePlayMode = freePlayMode,
            freePlayKeyIds = freePlayKeyIds,
            freePlayBaseMidis = freePlayBaseMidis,
            freePlayOctaveOffset = freePlayOctaveOffset,
            lastPlayedLabel = lastPlayedLabel,
            oldTouches = oldTouches,
            newTouches = newTouches,
        )
}
