/*
 * A no-argument callback that passes the player and six shared state holders to toggleFreePlay:
 * mode, held key ids, base MIDI values, playingKeyId, last-played label and expanded flag.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Toggles free-play mode. */
internal class FreePlayToggleAction(
    private val player: TonePlayer,
    private val freePlayMode: MutableState<Boolean>,
    private val freePlayKeyIds: MutableState<Set<Int>>,
    private val freePlayBaseMidis: MutableState<Set<Int>>,
    private val playingKeyId: MutableState<Int?>,
    private val lastPlayedLabel: MutableState<String>,
    private val freePlayExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // All toggling work happens in toggleFreePlay; this object only fixes which player and
        // state holders that call receives.
        toggleFreePlay(
            player,
            freePlayMode,
            freePlayKeyIds,
            freePlayBaseMidis,
            playingKeyId,
            lastPlayedLabel,
            freePlayExpanded
        )
    }
}
