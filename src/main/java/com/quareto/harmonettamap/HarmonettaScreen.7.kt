/*
 * Provides small helpers for a key picker: extension accessors that read and write caller-owned
 * Boolean and Float Compose state, a function that sends a transposed root to a callback, and a
 * clickable arrow button that steps the key. Writes through these accessors recompose whatever
 * reads that state.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Accessors for the mechanical key picker's menu and drag state.
internal fun MutableState<Boolean>.menuValue() = value

internal fun MutableState<Boolean>.setMenuValue(v: Boolean) { value = v }

private fun MutableState<Float>.dragPxValue() = value

private fun MutableState<Float>.setDragPxValue(v: Float) { value = v }

/**
 * Reports the new root through onRoot and does not change root itself, so the caller decides how
 * to store it.
 */
private fun moveRoot(onRoot: (PitchClass) -> Unit, root: PitchClass, amount: Int) = onRoot(root.transposed(amount))

@Composable
private fun KeyStep(next: Boolean, controlHeight: Dp, onClick: () -> Unit) {
    // The caller sets the height so the button lines up with nearby controls. The whole 38dp-wide
    // box is clickable, which gives a larger tap target than the 19dp icon.
    Box(Modifier.width(38.dp).height(controlHeight).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        // The next flag chooses both the arrow direction and the spoken description, so the two
        // always match.
        Icon(
            if (next) Icons.Filled.KeyboardArrowRight else Icons.Filled.KeyboardArrowLeft,
            contentDescription = if (next) "Next key" else "Previous key",
            modifier = Modifier.size(19.dp),
            tint = HarmonettaColors.brass,
        )
    }
}
