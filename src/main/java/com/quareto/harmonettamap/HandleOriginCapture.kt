/*
 * Each time it gets new layout coordinates, it writes the handle's window position into
 * handleOriginState, which DragStartAction adds to touch offsets.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow

internal class HandleOriginCapture(private val handleOriginState: MutableState<Offset>) :
    (LayoutCoordinates) -> Unit by { handleOriginState.value = it.positionInWindow() }
