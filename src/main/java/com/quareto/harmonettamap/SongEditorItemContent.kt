/*
 * Renders the song editor's identity panel: a name field, a key picker and an add-progression
 * picker. The song and every menu-open flag are MutableState values owned by the caller. Clicking
 * a label sets its flag to true, dismissing the menu sets it to false, and the menu item
 * composables receive the same states so they can update the song and close menus.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SongEditorIdentity(
    editing: MutableState<HarmonettaSong>,
    keyMenu: MutableState<Boolean>,
    noteStyle: NoteNameStyle,
    progressionMenu: MutableState<Boolean>,
    newSectionId: MutableState<String?>,
) {
    // Reading editing.value here makes this composable recompose whenever the song is replaced.
    val song = editing.value
    Column(
        modifier = Modifier.fillMaxWidth().background(HarmonettaColors.panel, RoundedCornerShape(16.dp)).padding(14.dp),
    ) {
        OutlinedTextField(
            value = song.name,
            onValueChange = { editing.value = HarmonettaSongCalculator.normalize(editing.value.copy(name = it).clampAlterations()) },
            label = { Text("Song name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Box(modifier = Modifier.padding(top = 10.dp)) {
            Text(
                text = song.key?.let { "Key ${it.displayName(noteStyle)}  ▾" } ?: "Choose Key  ▾",
                color = HarmonettaColors.brass,
                modifier = Modifier.clickable { keyMenu.value = true }.padding(10.dp),
            )
            DropdownMenu(
                expanded = keyMenu.value,
                onDismissRequest = { keyMenu.value = false },
            ) {
                SongEditorKeyMenuItems(editing, keyMenu, noteStyle)
            }
        }

        Box {
            Text(
                text = "＋  Add Progression ▾",
                color = HarmonettaColors.brass,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { progressionMenu.value = true }.padding(10.dp),
            )
            DropdownMenu(
                expanded = progressionMenu.value,
                onDismissRequest = { progressionMenu.value = false },
            ) {
                // Receives keyMenu and newSectionId as well as its own flag, so the progression
                // items can act on the key menu and the section id.
                SongEditorProgressionMenuItems(progressionMenu, keyMenu, editing, newSectionId)
            }
        }
    }
}
