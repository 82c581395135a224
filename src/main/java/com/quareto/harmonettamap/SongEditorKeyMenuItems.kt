/*
 * Adds one key-menu entry per pitch class; choosing one moves the whole song into that key through
 * SongExchange.transpose and closes the menu.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.SongEditorKeyMenuItems(
    editing: MutableState<HarmonettaSong>,
    keyMenu: MutableState<Boolean>,
    noteStyle: NoteNameStyle
) {
    PitchClass.entries.forEach { key ->
        DropdownMenuItem(
            text = { Text(key.displayName(noteStyle)) },
            onClick = {
                editing.value = SongExchange.transpose(editing.value, key)
                keyMenu.value = false
            }
        )
    }
}
