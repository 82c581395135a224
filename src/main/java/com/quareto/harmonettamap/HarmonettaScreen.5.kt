/*
 * Builds the top bar of the screen as a Compose layout with a brass title, three round buttons and
 * a note-name badge. The three buttons only pass taps to the caller's lambdas. The badge opens a
 * menu with two independent note-name choices. The only state kept here is whether that menu is
 * open. The current styles come in as parameters, and changes go out through onSelected and
 * onKeyboardSelected, so the caller must pass the new values back before the badge text and the
 * menu dots update. compactRail moves the title onto its own line above a centred button row,
 * while ultraCompact only shortens the inline title.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header: the title, the song, scale and support buttons, and the note-name menu.
@Composable
private fun Header(
    selected: NoteNameStyle,
    keyboardSelected: NoteNameStyle,
    onSelected: (NoteNameStyle) -> Unit,
    onKeyboardSelected: (NoteNameStyle) -> Unit,
    onSongs: () -> Unit,
    onScaleReference: () -> Unit,
    onSupport: () -> Unit,
    compactRail: Boolean = false,
    ultraCompact: Boolean = false
) {
    // Remembered across recompositions; it is set true by tapping the badge and reset by a dismiss
    // or by any item click, so the menu never stays open after a choice.
    var languageMenuOpen by remember { mutableStateOf(false) }
    // The 3dp gap only matters in compact-rail mode, where the column holds both the title line
    // and the button row; otherwise the row is the only child.
    Column(verticalArrangement = Arrangement.spacedBy(if (compactRail) 3.dp else 0.dp)) {
        if (compactRail) {
            Text("HARMONETTA MAP",
                color = HarmonettaColors.brass,
                fontSize = 9.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp,
                maxLines = 1)
        }
        // In compact mode there is no weighted title in the row, so Center groups the buttons in
        // the middle. In the normal layout the title's weight pushes the buttons to the right end.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = if (compactRail) Arrangement.Center else Arrangement.Start) {
            if (!compactRail) {
                // weight(1f) gives the title all leftover width, so it truncates with an ellipsis
                // instead of squeezing the fixed-size buttons.
                Text(if (ultraCompact) "HARMONETTA" else "HARMONETTA MAP", color = HarmonettaColors.brass, fontSize = if (ultraCompact) 9.sp else 10.sp,
                    fontWeight = FontWeight.SemiBold, letterSpacing = if (ultraCompact) 0.8.sp else 1.2.sp, modifier = Modifier.weight(1f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // clickable comes after background and border and before any padding, so the whole
            // 34dp circle is the tap target.
            Box(Modifier.size(34.dp).background(HarmonettaColors.brass.copy(alpha = 0.10f), CircleShape).border(1.dp, HarmonettaColors.brass.copy(alpha = 0.28f), CircleShape).clickable(onClick = onSongs), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.MenuBook, "Songs", tint = HarmonettaColors.brass, modifier = Modifier.size(16.dp))
            }
            Spacer(Modifier.width(6.dp))
            // CircleShape on this wider-than-tall row gives a pill with fully rounded ends. Its
            // padding is applied after clickable, so the horizontal padding is still inside the
            // tappable area.
            Row(
                modifier = Modifier
                    .height(36.dp)
                    .background(HarmonettaColors.brass.copy(alpha = 0.10f), CircleShape)
                    .border(1.dp, HarmonettaColors.brass.copy(alpha = 0.28f), CircleShape)
                    .clickable(onClick = onScaleReference)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // No content description, since the SCALE text beside it already labels the
                // button.
                Icon(
                    Icons.Default.MusicNote,
                    null,
                    tint = HarmonettaColors.brass,
                    modifier = Modifier.size(13.dp)
                )
                // The label drops to 7sp in compact-rail mode to fit the narrower layout.
                Text(
                    "SCALE",
                    color = HarmonettaColors.brass,
                    fontSize = if (compactRail) 7.sp else 8.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.6.sp
                )
            }
            Spacer(Modifier.width(6.dp))
            Box(Modifier.size(34.dp).background(HarmonettaColors.brass.copy(alpha = 0.10f), CircleShape).border(1.dp, HarmonettaColors.brass.copy(alpha = 0.28f), CircleShape).clickable(onClick = onSupport), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Favorite, "Support Harmonetta Map", tint = HarmonettaColors.brass, modifier = Modifier.size(15.dp))
            }
            Spacer(Modifier.width(6.dp))
            // TopStart anchors the DropdownMenu, a sibling of the badge in this Box, to the
            // badge's position.
            Box(contentAlignment = Alignment.TopStart) {
                // When both styles match, one short label is shown at 13sp or 15sp. When they
                // differ, the badge shows both labels joined by a slash at 10sp, for example X/Y,
                // so both fit in the fixed 46dp width. The final top padding of 8dp pushes the
                // text down inside the 34dp pill to roughly centre it vertically.
                Text(if (selected == keyboardSelected) selected.shortLabel else
                        "${selected.shortLabel}/${keyboardSelected.shortLabel}",
                        color = HarmonettaColors.brass,
                        fontSize = if (selected == keyboardSelected) (if (compactRail) 13.sp else 15.sp) else 10.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.width(46.dp).height(34.dp).background(HarmonettaColors.brass.copy(alpha = 0.12f), CircleShape).border(1.dp, HarmonettaColors.brass.copy(alpha = 0.34f), CircleShape).clickable { languageMenuOpen = true }.padding(top = 8.dp))
                // The menu's visibility depends only on languageMenuOpen. Tapping outside it or
                // pressing back calls onDismissRequest, which closes it.
                DropdownMenu(expanded = languageMenuOpen, onDismissRequest = { languageMenuOpen = false }) {
                    Text("KEY & CHORD NAMES", color = HarmonettaColors.brass, fontSize = 10.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 4.dp))
                    // Lists every NoteNameStyle in declaration order for key and chord names. The
                    // dot marks the entry equal to selected, and a click reports the item through
                    // onSelected and then closes the menu.
                    NoteNameStyle.entries.forEach { item ->
                        DropdownMenuItem(text = {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.widthIn(min = 112.dp)) {
                                Text(item.label, Modifier.weight(1f))
                                if (item == selected) {
                                    Text("●", color = HarmonettaColors.brass, fontSize = 7.sp)
                                }
                            }
                        }, onClick = { onSelected(item); languageMenuOpen = false })
                    }
                    // The second section lists the same styles again for keyboard labels, so the
                    // two choices can differ, which is the case the slash label on the badge
                    // shows.
                    Text("KEYBOARD LABELS", color = HarmonettaColors.brass, fontSize = 10.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 4.dp))
                    // Same entries, but the dot follows keyboardSelected, and clicks report
                    // through onKeyboardSelected before closing the menu.
                    NoteNameStyle.entries.forEach { item ->
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically,
                                        modifier = Modifier.widthIn(min = 112.dp)) {
                                    Text(item.label, Modifier.weight(1f))
                                    if (item == keyboardSelected) {
                                        Text("●", color = HarmonettaColors.brass, fontSize = 7.sp)
                                    }
                                }
                            },
                            onClick = { onKeyboardSelected(item); languageMenuOpen = false }
                        )
                    }
                }
            }
        }
    }
}
