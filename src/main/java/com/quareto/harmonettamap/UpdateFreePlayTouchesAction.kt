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
     * The held key ids and their base MIDI notes are passed on unchanged, along with the mode flag,
     * held keys, base notes, octave offset and label. Any comparison with the stored sets is left
     * to updateFreePlayTouches.
     */
    override fun invoke(ids: Set<Int>, midis: Set<Int>) =
        updateFreePlayTouches(
            player = player,
            freePlayMode = freePlayMode,
            freePlayKeyIds = freePlayKeyIds,
            freePlayBaseMidis = freePlayBaseMidis,
            freePlayOctaveOffset = freePlayOctaveOffset,
            lastPlayedLabel = lastPlayedLabel,
            ids = ids,
            midis = midis,
        )
}
