/*
 * Sets one chord step's pass rule and closes the pass menu.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal fun SongPassRuleAction(
    songState: MutableState<HarmonettaSong>,
    step: SongChordStep,
    rule: SongPassRule,
    passMenuState: MutableState<Boolean>
) {
    songState.value = songState.value.copy(
        steps = songState.value.steps.map { if (it.id == step.id) it.copy(passRule = rule) else it }
    )
    passMenuState.value = false
}
