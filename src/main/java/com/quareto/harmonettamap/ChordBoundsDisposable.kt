/*
 * The cleanup half of a chord-bounds effect: disposing it removes this step's rectangle from the
 * shared chord bounds map by step id.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

internal class ChordBoundsDisposable(
    private val chordBounds: SnapshotStateMap<String, Rect>,
    private val step: SongChordStep,
) : DisposableEffectResult {
    override fun dispose() {
        chordBounds.remove(step.id)
    }
}
