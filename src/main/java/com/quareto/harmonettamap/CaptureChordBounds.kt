/*
 * A layout callback that stores the chord step's window-relative rectangle under its step id,
 * overwriting the previous measurement each time layout is reported.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

internal class CaptureChordBounds(
    private val chordBounds: SnapshotStateMap<String, Rect>,
    private val step: SongChordStep,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        chordBounds[step.id] = coordinates.boundsInWindow()
    }
}
