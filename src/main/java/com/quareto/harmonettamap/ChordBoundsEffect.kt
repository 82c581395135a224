/*
 * The body of a disposable effect for one chord step. It does no setup and only returns a
 * ChordBoundsDisposable, so the step's bounds entry is removed when the effect leaves composition
 * or restarts.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

internal class ChordBoundsEffect(
    private val chordBounds: SnapshotStateMap<String, Rect>,
    private val step: SongChordStep,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        ChordBoundsDisposable(chordBounds, step)
}
