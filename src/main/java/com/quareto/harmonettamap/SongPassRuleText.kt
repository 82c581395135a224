/*
 * The label of one pass-rule menu entry: the rule's title.
 */
package com.quareto.harmonettamap

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SongPassRuleText(rule: SongPassRule) {
    Text(rule.title)
}
