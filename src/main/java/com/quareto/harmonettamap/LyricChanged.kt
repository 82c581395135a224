/*
 * Stores the typed lyric on one chord step.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class LyricChanged(
    private val songState: MutableState<HarmonettaSong>,
    private val step: SongChordStep,
) : (String) -> Unit {
    override fun invoke(lyric: String) {
        // Each call rewrites the song and replaces only the step with the captured id. The
        // captured step's own lyric is never read, and updatedAt is left as it was.
        songState.value = songState.value.copy(
            steps = songState.value.steps.map { if (it.id == step.id) it.copy(lyric = lyric) else it }
        )
    }
}
