/*
 * Adds one dropdown entry per SongPassRule value, labelled by SongPassRuleText; clicking hands the
 * song, this step, the rule and the menu's open flag to SongPassRuleAction.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.SongPassMenuItems(
    songState: MutableState<HarmonettaSong>,
    step: SongChordStep,
    passMenuState: MutableState<Boolean>
) {
    SongPassRule.entries.forEach { rule ->
        DropdownMenuItem(
            text = { SongPassRuleText(rule) },
            onClick = { SongPassRuleAction(songState, step, rule, passMenuState) }
        )
    }
}
