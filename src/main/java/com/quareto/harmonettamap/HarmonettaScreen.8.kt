/*
 * Draws a chord-quality selector: a rounded, brass-edged panel with step buttons at each end and,
 * between them, the current quality flanked by its two neighbours. The panel owns no selection
 * state; every change goes out through onQuality and shows up only when the caller passes a new
 * quality back in. Horizontal drags build up a pixel offset that slides the labels while dragging
 * and becomes a step count when released. Tapping the middle opens a dropdown of all qualities
 * grouped by category, and a decorative canvas is painted over the top.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Mechanical chord picker: a draggable strip that steps through chord qualities,
// a centre label, and a dropdown menu of qualities.
@Composable
fun MechanicalChordPicker(
    quality: ChordQuality,
    modifier: Modifier = Modifier,
    controlHeight: Dp = 50.dp,
    constrainedWidth: Boolean = false,
    onQuality: (ChordQuality) -> Unit
) {
    // Whether the grouped dropdown is showing; a tap on the middle area sets it, and choosing an
    // item or dismissing clears it.
    var menuOpen by remember { mutableStateOf(false) }
    // Raw drag distance in pixels, summed from every delta since the drag began and reset to zero
    // on release.
    var dragOffset by remember { mutableStateOf(0f) }
    val density = LocalDensity.current
    // Anything shorter than the default 50dp height counts as compact, which shrinks the caption,
    // labels and line heights below.
    val compact = controlHeight < 50.dp
    // The order of the enum entries decides what "previous" and "next" mean for the buttons, drags
    // and neighbour labels.
    val qualities = ChordQuality.entries
    val shape = RoundedCornerShape(15.dp)

    // The drag handler sits on the outer box, so a drag that starts anywhere on the panel,
    // including over the step buttons, moves the selection. The drag is negated, so dragging left
    // steps forward. At density 2 one step is 108px, so a 250px drag left gives round(2.31) = 2
    // steps forward, and a 60px drag right gives round(-0.56) = -1.
    Box(
        modifier = modifier
            .height(controlHeight)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.095f),
                        HarmonettaColors.panel,
                        Color.Black.copy(alpha = 0.72f)
                    )
                )
            )
            .border(1.dp, HarmonettaColors.brass.copy(alpha = 0.34f), shape)
            .draggable(
                orientation = Orientation.Horizontal,
                state = rememberDraggableState { delta -> dragOffset += delta },
                onDragStopped = {
                    // Each 54dp of drag moves one quality, at most five either way.
                    val step = with(density) { 54.dp.toPx() }
                    val steps = (-dragOffset / step).roundToInt().coerceIn(-5, 5)
                    dragOffset = 0f
                    if (steps != 0) onQuality(qualities.offsetQuality(quality, steps))
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left-hand step button, asking for the quality one place back.
            ChordStep(
                next = false,
                controlHeight = controlHeight,
                onClick = { onQuality(qualities.offsetQuality(quality, -1)) }
            )
            // A 1dp hairline divider separates the step button from the sliding labels; a matching
            // one sits on the right.
            Box(modifier = Modifier.width(1.dp).height(controlHeight).background(HarmonettaColors.hairline))
            // While dragging, the labels follow the finger at about a quarter of its distance
            // (0.24 × dragOffset), then snap back when the offset resets.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clickable { menuOpen = true }
                    .offset(x = with(density) { (dragOffset * 0.24f).toDp() }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                (-1..1).forEach { offset ->
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Only the centre column gets the small caption, so the selected name sits
                        // lower than its neighbours.
                        if (offset == 0) {
                            Text(
                                "CHORD",
                                color = HarmonettaColors.brass.copy(alpha = 0.72f),
                                fontSize = if (compact) 6.sp else 7.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.1.sp,
                                lineHeight = if (compact) 8.sp else 10.sp
                            )
                        }
                        // The columns show the qualities at offsets -1, 0 and +1 from the current
                        // one.
                        val label = qualities.offsetQuality(quality, offset).shortName
                        // The centre label gets the large size only when the width is not
                        // constrained and either the panel is full height or the label has at most
                        // seven characters. A compact panel then uses 15, otherwise 17; in every
                        // other case the centre uses 12, and the neighbours use 10 when compact
                        // and 11 otherwise.
                        val size = when {
                            offset == 0 && !constrainedWidth && (!compact || label.length <= 7) -> if (compact) 15 else 17
                            offset == 0 -> 12
                            compact -> 10
                            else -> 11
                        }
                        Text(
                            label,
                            color = if (offset == 0) HarmonettaColors.text else HarmonettaColors.secondary.copy(alpha = 0.48f),
                            fontSize = size.sp,
                            fontWeight = if (offset == 0) FontWeight.Bold else FontWeight.SemiBold,
                            lineHeight = if (compact) 18.sp else 21.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // Right-hand hairline divider, mirroring the one on the left.
            Box(modifier = Modifier.width(1.dp).height(controlHeight).background(HarmonettaColors.hairline))
            // Right-hand step button, asking for the quality one place forward.
            ChordStep(
                next = true,
                controlHeight = controlHeight,
                onClick = { onQuality(qualities.offsetQuality(quality, 1)) }
            )
        }

        // Drawn after the row, so it paints over the labels; it only draws, and taps and drags
        // still reach the content beneath.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Five small dark dots with faint outlines sit 9dp from the top at 15.5%, 32.5%,
            // 49.5%, 66.5% and 83.5% of the width.
            repeat(5) { index ->
                val x = size.width * (0.155f + index * 0.17f)
                drawCircle(Color.Black.copy(alpha = 0.58f), radius = 2.3.dp.toPx(), center = Offset(x, 9.dp.toPx()))
                drawCircle(Color.White.copy(alpha = 0.055f), radius = 2.3.dp.toPx(), center = Offset(x, 9.dp.toPx()), style = Stroke(width = 0.6.dp.toPx()))
            }
            // A thin light line just under the top edge gives the panel a highlighted rim.
            drawLine(
                color = Color.White.copy(alpha = 0.13f),
                start = Offset(0f, 0.7.dp.toPx()),
                end = Offset(size.width, 0.7.dp.toPx()),
                strokeWidth = 0.75.dp.toPx()
            )
        }

        // The menu is anchored to the outer box, so it opens against the whole panel rather than
        // the tapped label.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false }
        ) {
            // Each category starts with a disabled, non-clickable header item.
            ChordCategory.entries.forEach { category ->
                DropdownMenuItem(
                    enabled = false,
                    text = {
                        Text(
                            category.title,
                            color = HarmonettaColors.brass,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    },
                    onClick = {}
                )
                // A category with no matching qualities shows only its header.
                qualities.filter { it.category == category }.forEach { item ->
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The fixed 58dp width lines the short names up in a column, so
                                // the long labels start at the same place.
                                Text(item.shortName, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.width(58.dp))
                                Text(item.label, fontSize = 12.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        },
                        onClick = {
                            onQuality(item)
                            menuOpen = false
                        }
                    )
                }
            }
        }
    }
}
