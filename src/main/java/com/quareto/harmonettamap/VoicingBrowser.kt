/*
 * Shows a chord's voicings in a modal bottom sheet so the user can pick one. VoicingBrowser keeps
 * the active touch-limit mode as local state and rebuilds the filtered list from the caller's
 * voicings on every recomposition. The caller's order is kept. Each entry becomes a VoicingRow,
 * which combines a MiniVoicingMap drawing with Metric chips and a pitch list. Tapping a row
 * reports that voicing through onSelect and then requests dismissal. The caller owns the chosen id
 * and passes it back only to highlight the matching row.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.sqrt

/**
 * The caller provides voicings already ordered, because the first one in the current filter gets
 * the Best tag. selectedVoicingId is used only for the highlight border and check icon. When it is
 * null, no row is highlighted.
 */
@Composable
fun VoicingBrowser(
    chord: ChordSelection,
    voicings: List<HarmonettaVoicing>,
    selectedVoicingId: String?,
    noteStyle: NoteNameStyle,
    onSelect: (HarmonettaVoicing) -> Unit,
    onDismiss: () -> Unit,
) {
    // Mode lives in remember, so it starts at BEST whenever the sheet enters composition again. It
    // does not carry over between openings of the sheet.
    var mode by remember { mutableStateOf(BrowserMode.BEST) }
    // The filters are nested: every voicing kept by THREE is also kept by FOUR and FIVE, and each
    // keeps the caller's order. For example, with touch counts [2,5,3,4], FOUR yields the 2, 3 and
    // 4 entries, and THREE yields only the 2 and 3 entries.
    val filtered = when (mode) {
        // take(24) returns the whole list when fewer than 24 voicings exist, so BEST is empty only
        // when voicings itself is empty.
        BrowserMode.BEST -> voicings.take(24)
        BrowserMode.THREE -> voicings.filter { HarmonettaLayout.touchCount(it) <= 3 }
        BrowserMode.FOUR -> voicings.filter { HarmonettaLayout.touchCount(it) <= 4 }
        BrowserMode.FIVE -> voicings.filter { HarmonettaLayout.touchCount(it) <= 5 }
        BrowserMode.ALL -> voicings
    }
    // skipPartiallyExpanded makes the sheet open straight to its full height instead of stopping
    // at a half-height state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = HarmonettaColors.background,
        contentColor = HarmonettaColors.text,
        dragHandle = { BottomSheetDefaults.DragHandle(color = HarmonettaColors.hairline) }
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The Box overlays the Done button on the title column. The column's 64dp side padding
            // keeps the centered title text from running underneath the button.
            Box(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 64.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = chord.displayName(noteStyle),
                        fontSize = 32.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "CHOOSE A SHAPE",
                        color = HarmonettaColors.brass,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.7.sp,
                    )
                    // The count comes from voicings.size, the unfiltered total, so it stays the
                    // same when the mode chips change.
                    Text(
                        text = "${voicings.size} shapes · easiest and most centered first",
                        color = HarmonettaColors.secondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }
                // Done only dismisses the sheet. It never calls onSelect, so the caller's current
                // selection is left unchanged.
                Text(
                    text = "Done",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .background(HarmonettaColors.panel, RoundedCornerShape(50))
                        .border(1.dp, HarmonettaColors.hairline, RoundedCornerShape(50))
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = HarmonettaColors.brass,
                    fontWeight = FontWeight.Bold
                )
            }

            // Vertical padding is applied outside horizontalScroll and horizontal padding inside
            // it. The first and last chips are therefore inset, yet they scroll all the way to the
            // edges.
            Row(
                modifier = Modifier
                    .padding(top = 14.dp, bottom = 10.dp)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Chips appear in the enum's declaration order. Tapping the already selected chip
                // writes the same value, which changes nothing.
                BrowserMode.entries.forEach { option ->
                    val selected = mode == option
                    Text(
                        text = option.title,
                        modifier = Modifier
                            .background(
                                if (selected) HarmonettaColors.brass else HarmonettaColors.panel,
                                CircleShape
                            )
                            .border(
                                1.dp,
                                if (selected) HarmonettaColors.brass else HarmonettaColors.hairline,
                                CircleShape
                            )
                            .clickable {
                                mode = option
                            }
                            .padding(horizontal = 13.dp, vertical = 8.dp),
                        color = if (selected) HarmonettaColors.background else HarmonettaColors.secondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // This branch appears when no voicing meets the current touch limit. If voicings is
            // empty, switching to ALL still lands here.
            if (filtered.isEmpty()) {
                // weight(1f) makes the message take the remaining sheet height, so it sits
                // centered below the chips.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(30.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text("No shapes fit this touch limit", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Choose a higher limit or All to see the complete chord shapes.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = HarmonettaColors.secondary,
                        fontSize = 14.sp
                    )
                    Text(
                        "Show all shapes",
                        modifier = Modifier
                            .padding(top = 16.dp)
                            .background(HarmonettaColors.brass, CircleShape)
                            .clickable {
                                // ALL applies no filter, so after this tap the list shows every
                                // voicing the caller supplied.
                                mode = BrowserMode.ALL
                            }
                            .padding(horizontal = 18.dp, vertical = 11.dp),
                        color = HarmonettaColors.background,
                        fontWeight = FontWeight.Bold
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // recommendedId is taken from the filtered list, so the Best tag moves with
                    // the mode. In FOUR, for example, it marks the first voicing with four or
                    // fewer touches, even if BEST marked a different one.
                    val recommendedId = filtered.firstOrNull()?.id
                    // Rows are keyed by position. onSelect runs before onDismiss, so the caller
                    // already has the choice when the close request arrives.
                    items(filtered) { voicing ->
                        VoicingRow(
                            chord = chord,
                            voicing = voicing,
                            noteStyle = noteStyle,
                            selected = voicing.id == selectedVoicingId,
                            recommended = voicing.id == recommendedId,
                            onClick = {
                                onSelect(voicing)
                                onDismiss()
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one card: the mini map on the left, and on the right the location, metric chips and
 * pitch names, all inside a fixed 128dp height.
 */
@Composable
private fun VoicingRow(
    chord: ChordSelection,
    voicing: HarmonettaVoicing,
    noteStyle: NoteNameStyle,
    selected: Boolean,
    recommended: Boolean,
    onClick: () -> Unit
) {
    // Both values are recomputed each time the row recomposes. touches drives the chip text and
    // its emphasis, and pitches drives both the note count and the name line.
    val touches = HarmonettaLayout.touchCount(voicing)
    val pitches = HarmonettaLayout.pitchesFor(voicing)

    // The outer 14dp padding comes before clickable, so it lies outside the tap area. The inner
    // 11dp padding comes after, so tapping the card's inset edge still selects the voicing.
    Row(
        modifier = Modifier
            .padding(horizontal = 14.dp)
            .fillMaxWidth()
            .height(128.dp)
            .background(HarmonettaColors.panel, RoundedCornerShape(18.dp))
            .border(
                if (selected) 1.6.dp else 1.dp,
                if (selected) HarmonettaColors.brass else HarmonettaColors.hairline,
                RoundedCornerShape(18.dp)
            )
            .clickable(onClick = onClick)
            .padding(11.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The map's size is fixed at 132 by 88dp, and MiniVoicingMap fits its drawing inside those
        // bounds.
        MiniVoicingMap(
            chord = chord,
            voicing = voicing,
            modifier = Modifier.size(width = 132.dp, height = 88.dp)
        )

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the label take the leftover width, leaving room for the check
                // icon. maxLines limits it to a single line.
                Text(
                    text = HarmonettaLayout.locationLabel(voicing),
                    modifier = Modifier.weight(1f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                if (selected) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(21.dp),
                        tint = HarmonettaColors.brass
                    )
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // For example, 1 touch reads "1 touch" in brass, 4 reads "4 touches" in brass, and
                // 5 reads "5 touches" in the plain secondary style.
                Metric(
                    text = "$touches ${if (touches == 1) "touch" else "touches"}",
                    emphasized = touches <= 4
                )
                // This counts the entries returned by pitchesFor, which can differ from the touch
                // count shown beside it.
                Metric(text = "${pitches.size} notes")
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The Junction chip appears exactly when cornerId is set. That same field makes
                // MiniVoicingMap draw the brass corner dot.
                if (voicing.cornerId != null) Metric(text = "Junction", emphasized = true)
                Metric(text = HarmonettaLayout.compactnessLabel(voicing))
                if (recommended) Metric(text = "Best", emphasized = true)
            }

            // Pitch names are joined with middle dots on one line and cut off with an ellipsis
            // when they don't fit the column width.
            Text(
                text = pitches.joinToString(" · ") { it.displayName(noteStyle, true) },
                color = HarmonettaColors.secondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Draws a small pill label. emphasized switches it from a faint white fill with secondary text to
 * a faint brass fill with brass text.
 */
@Composable
private fun Metric(
    text: String,
    emphasized: Boolean = false
) {
    Text(
        text = text,
        modifier = Modifier
            .background(
                if (emphasized) HarmonettaColors.brass.copy(alpha = 0.11f)
                else Color.White.copy(alpha = 0.045f),
                CircleShape
            )
            .padding(horizontal = 7.dp, vertical = 4.dp),
        color = if (emphasized) HarmonettaColors.brass else HarmonettaColors.secondary,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Draws every key in HarmonettaLayout on a canvas, filling the keys used by the voicing with their
 * chord-role colors. It also draws a halo around the voicing's center and, when the voicing has a
 * corner, marks that corner.
 */
@Composable
fun MiniVoicingMap(
    chord: ChordSelection,
    voicing: HarmonettaVoicing,
    modifier: Modifier = Modifier
) {
    Canvas(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.32f), RoundedCornerShape(13.dp))
            .border(0.8.dp, HarmonettaColors.hairline, RoundedCornerShape(13.dp))
    ) {
        // Layout coordinates are in units where the drawing area is boundsWidth 7 wide and about
        // 4.164 tall (sqrt(3)*4/2 + 0.7). scale converts units to pixels using the tighter axis.
        // For a 132 by 88 canvas, 132/7 ≈ 18.86 and 88/4.164 ≈ 21.13, so the width limits it to
        // 18.86.
        val rowGaps = 4f
        val boundsWidth = 7f
        val boundsHeight = sqrt(3f) * rowGaps / 2f + 0.7f
        val scale = minOf(size.width / boundsWidth, size.height / boundsHeight)
        // This centers the scaled bounds box on the canvas and then shifts it by fixed unit
        // offsets. Continuing the example, x = 0 + 0.5*18.86 ≈ 9.43 and y = (88 − 78.5)/2 +
        // 0.34*18.86 ≈ 11.16.
        val origin = Offset(
            (size.width - boundsWidth * scale) / 2f + 0.5f * scale,
            (size.height - boundsHeight * scale) / 2f + 0.34f * scale
        )
        // A set makes the per-key membership test below constant time, however many keys the
        // voicing has.
        val activeKeys = voicing.keyIds.toSet()
        // The center is in layout units, so it goes through the same origin and scale mapping as
        // the keys.
        val layoutCenter = HarmonettaLayout.center(voicing)
        val center = Offset(
            origin.x + layoutCenter.x * scale,
            origin.y + layoutCenter.y * scale
        )

        // The halo diameter never drops below 22dp in pixels. For example, with span 3 and scale
        // 18.86, the scaled width is 3*18.86*0.72 ≈ 40.7px, which exceeds 22px at density 1, so
        // the radius is about 20.4px.
        val halo = max(22f * density, voicing.span * scale * 0.72f)
        // A faint fill and a slightly stronger ring share one radius. Both are drawn before the
        // keys, so the keys cover them.
        drawCircle(
            color = HarmonettaColors.brass.copy(alpha = 0.08f),
            radius = halo / 2f,
            center = center
        )
        drawCircle(
            color = HarmonettaColors.brass.copy(alpha = 0.18f),
            radius = halo / 2f,
            center = center,
            style = Stroke(width = 0.8f * density)
        )

        // Every key in the layout is drawn, not only the voicing's keys. Inactive keys get the
        // elevated panel fill and a thin hairline outline.
        HarmonettaLayout.keys.forEach { key ->
            val active = key.id in activeKeys
            // The role color is computed for every key but is used only when the key is active.
            val color = HarmonettaColors.roleColor(chord.intervalFor(key.pitch))
            val keyCenter = Offset(origin.x + key.point.x * scale, origin.y + key.point.y * scale)
            // The same path serves for both the fill and the outline, and its size is 0.39 layout
            // units scaled to pixels.
            val path = keyCapPath(keyCenter, 0.39f * scale)

            // The fill is drawn before the stroke so that the outline stays visible on top. Active
            // outlines are also thicker, at 1.1 versus 0.45 dp.
            drawPath(
                path,
                if (active) color.copy(alpha = 0.88f) else HarmonettaColors.elevatedPanel
            )
            drawPath(
                path,
                if (active) color else HarmonettaColors.hairline,
                style = Stroke(
                    width = (if (active) 1.1f else 0.45f) * density,
                    join = StrokeJoin.Round
                )
            )
            // Ring marker on the E key of row 2
            if (key.row == 2 && key.pitch == PitchClass.E) {
                // The ring is drawn after the key cap so it lies on top, and it is more opaque
                // when that key is active.
                drawCircle(
                    color = Color.White.copy(alpha = if (active) 0.95f else 0.75f),
                    radius = 2.8f * density,
                    center = keyCenter,
                    style = Stroke(width = 0.95f * density)
                )
            }
        }

        // The corner is looked up by id among HarmonettaLayout.corners. If no corner matches,
        // nothing is drawn. The dot is drawn last, so it sits above all keys.
        voicing.cornerId?.let { cornerId ->
            HarmonettaLayout.corners.firstOrNull { it.id == cornerId }?.let { corner ->
                drawCircle(
                    color = HarmonettaColors.brass,
                    radius = 2.5f * density,
                    center = Offset(
                        origin.x + corner.center.x * scale,
                        origin.y + corner.center.y * scale
                    )
                )
            }
        }
    }
}
