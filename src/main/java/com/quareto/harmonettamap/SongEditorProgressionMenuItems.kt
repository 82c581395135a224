/*
 * Adds one menu entry per SongProgressionTemplate. Choosing one closes the menu; with no song key
 * it opens the key menu instead, else it appends a section named after the template holding the
 * template's chords in the song's key, each with the top-ranked shape after the one before, and
 * marks that section as just added.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.SongEditorProgressionMenuItems(
    progressionMenu: MutableState<Boolean>,
    keyMenu: MutableState<Boolean>,
    editing: MutableState<HarmonettaSong>,
    newSectionId: MutableState<String?>
) {
    SongProgressionTemplate.entries.forEach { template ->
        DropdownMenuItem(
            text = { Text(template.title) },
            onClick = {
                progressionMenu.value = false
                val song = editing.value
                val key = song.key
                if (key == null) {
                    keyMenu.value = true
                } else {
                    val section = SongSection(id = haNewId("sec"), name = template.title)
                    var previous = song.steps.lastOrNull()?.let(SongShapeRanking::selected)
                    val steps = template.chords(key).map { chord ->
                        previous = SongShapeRanking.ranked(chord, previous).firstOrNull()
                        SongChordStep(chord = chord, shapeId = previous?.id ?: "", sectionId = section.id)
                    }
                    editing.value = song.copy(sections = song.sections + section, steps = song.steps + steps, updatedAt = haNow())
                    newSectionId.value = section.id
                }
            }
        )
    }
}
