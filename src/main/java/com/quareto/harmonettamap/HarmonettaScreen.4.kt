/*
 * Lays out the main playing surface as a toggle row stacked over the keyboard. The chord, voicing,
 * note style and tap callbacks pass straight through to HarmonettaKeyboard. Only freePlayMode
 * changes anything here: it swaps the toggle's label and colours and turns the highlight override
 * on. The composable keeps no state, so the caller owns freePlayMode and must flip it when
 * onToggleFreePlay fires.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The two free-play touch sets arrive through onFreePlayTouchesChanged as tinker key ids and bass
 * key indices. Both sets are forwarded unchanged, so their meaning is defined by
 * HarmonettaKeyboard.
 */
@Composable
private fun MainKeyboard(
    chord: ChordSelection,
    selectedShape: HarmonettaVoicing,
    playingKeyId: Int?,
    noteStyle: NoteNameStyle,
    onKeyTap: (HarmonettaKey) -> Unit,
    onCornerTap: (CornerGroup) -> Unit,
    freePlayMode: Boolean,
    freePlayKeyIds: Set<Int>,
    onFreePlayTouchesChanged: (
        pressedTinkerKeyIds: Set<Int>,
        pressedBassKeyIndices: Set<Int>
    ) -> Unit,
    onToggleFreePlay: () -> Unit,
    modifier: Modifier = Modifier,
    compactLandscape: Boolean = false,
) {
    // The control bar sits above the keyboard, not over it; the keyboard
    // fills the remaining height. In landscape the row also shows a small
    // direction cue beside the toggle.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Free play mode toggle, anchored top-right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The cue takes weight(1f), so it claims all width the toggle leaves over. If space
            // runs short, the cue is cut off with an ellipsis while the toggle keeps its full
            // size. Without the cue, Arrangement.End alone holds the toggle at the right edge.
            if (compactLandscape) {
                Text(
                    "↑ BACK AWAY   ·   ↓ FRONT PLAYER",
                    modifier = Modifier.weight(1f),
                    color = HarmonettaColors.brass,
                    fontSize = 9.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Modifier order matters here. The first padding(8.dp) is an outer margin outside the
            // pill and takes no clicks. Background, border and clickable then cover the pill
            // itself. The inner padding comes last, so the space around the text lies inside the
            // pill and is clickable too.
            Text(
                text = if (freePlayMode) {
                    "✓  DONE"
                } else {
                    "✋  FREE PLAY"
                },
                modifier = Modifier
                    .padding(8.dp)
                    .background(
                        if (freePlayMode) {
                            // The colours invert with the mode: when on, a brass fill with
                            // background-coloured text; when off, a panel fill with brass text.
                            HarmonettaColors.brass
                        } else {
                            HarmonettaColors.panel
                        },
                        CircleShape
                    )
                    .border(
                        1.dp,
                        HarmonettaColors.brass.copy(alpha = 0.6f),
                        CircleShape
                    )
                    .clickable(onClick = onToggleFreePlay)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = if (freePlayMode) {
                    HarmonettaColors.background
                } else {
                    HarmonettaColors.brass
                },
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Here weight(1f) gives the keyboard all the column height left after the toggle row.
        // Passing null for the override means no override at all when free play is off.
        HarmonettaKeyboard(
            selection = chord,
            selectedShape = selectedShape,
            playingKeyId = playingKeyId,
            noteStyle = noteStyle,
            onKeyTap = onKeyTap,
            onCornerTap = onCornerTap,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            // While free play is on, no keys are highlighted.
            highlightedKeyIdsOverride = if (freePlayMode) emptySet() else null,
            freePlayMode = freePlayMode,
            freePlayKeyIds = freePlayKeyIds,
            onFreePlayTouchesChanged = onFreePlayTouchesChanged,
            // Hidden in the cramped landscape layout.
            showKeyLabels = !compactLandscape
        )
    }
}
