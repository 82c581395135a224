/*
 * Adds one dropdown entry per beat length, 1 to 16; clicking sets this step's beats and closes
 * the menu.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Builds sixteen items, matching the 1–16 range that clampAlterations enforces. A click replaces
 * only the step whose id matches the captured one and keeps that step's other fields. It leaves
 * updatedAt unchanged and then closes the menu through beatMenuState.
 */
@Composable
internal fun ColumnScope.BeatMenuItems(
    songState: MutableState<HarmonettaSong>,
    step: SongChordStep,
    beatMenuState: MutableState<Boolean>
) {
    (1..16).forEach { beats ->
        DropdownMenuItem(
            text = { Text(if (beats == 1) "1 beat" else "$beats beats") },
            onClick = {
                songState.value = songState.value.copy(
                    steps = songState.value.steps.map { if (it.id == step.id) it.copy(beats = beats) else it }
                )
                beatMenuState.value = false
            }
        )
    }
}
