/*
 * Wraps the free-play toggle as a no-argument callback that holds every piece of Compose state the
 * toggle reads or writes, so a caller can hand over a single object.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

private class ToggleFreePlayAction(
    private val player: TonePlayer,
    private val freePlayMode: MutableState<Boolean>,
    private val freePlayKeyIds: MutableState<Set<Int>>,
    private val freePlayBaseMidis: MutableState<Set<Int>>,
    private val playingKeyId: MutableState<Int?>,
    private val lastPlayedLabel: MutableState<String>,
    private val freePlayExpanded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every stored field is forwarded by name to toggleFreePlay, with nothing added or changed.
     */
    override fun invoke() = toggleFreePlay(
        player = player,
        freePlayMode = freePlayMode,
        freePlayKeyIds = freePlayKeyIds,
        freePlayBaseMidis = freePlayBaseMidis,
        playingKeyId = playingKeyId,
        lastPlayedLabel = lastPlayedLabel,
        freePlayExpanded = freePlayExpanded,
    )
}
