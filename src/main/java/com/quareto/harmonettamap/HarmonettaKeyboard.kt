/*
 * Draws a grid of hexagonal keys and corner markers on a Canvas and turns touches on it into
 * callbacks. Key and corner positions come from HarmonettaLayout and are scaled into canvas pixels
 * by a KeyboardMetrics built from the current size, both for drawing and for hit testing. Input
 * runs in one of two modes: single taps resolve to a corner or the nearest key, while free-play
 * mode follows every pointer and reports the held keys and their MIDI notes. Drawing runs in
 * three passes (key bases, then caps and labels, then corners), and each key's look depends on the
 * voicing, the chord, and the playing ids and pitches passed in.
 */
package com.quareto.harmonettamap

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.hypot
import kotlin.math.max

/**
 * Stateless: everything it shows is read from its parameters, and taps or touch changes go back to
 * the caller through the callbacks, which must update state for the view to change.
 */
@Composable
fun HarmonettaKeyboard(
    chord: ChordSelection,
    voicing: HarmonettaVoicing?,
    playingKeyId: Int?,
    noteStyle: NoteNameStyle,
    onKeyTap: (HarmonettaKey) -> Unit,
    onCornerTap: (CornerGroup) -> Unit,
    modifier: Modifier = Modifier,
    playingPitch: PitchClass? = null,
    highlightedPitches: Set<PitchClass>? = null,
    freePlayMode: Boolean = false,
    freePlayKeyIds: Set<Int> = emptySet(),
    onFreePlayTouchesChanged: (Set<Int>, Set<Int>) -> Unit = { _, _ -> },
    showOrientationPills: Boolean = true
) {
    // The gesture block is remembered on the mode alone and reads the latest callbacks, so a
    // running gesture calls the callbacks of the last composition.
    val currentOnKeyTap by rememberUpdatedState(onKeyTap)
    val currentOnCornerTap by rememberUpdatedState(onCornerTap)
    val currentOnFreePlayTouchesChanged by rememberUpdatedState(onFreePlayTouchesChanged)
    val pointerInputBlock: suspend PointerInputScope.() -> Unit = remember(freePlayMode) {
        {
            // Free-play handles all pointers together, so several keys can be held at once.
            if (freePlayMode) {
                // Reports the held key ids and their base MIDI notes after every pointer event.
                awaitEachGesture { freePlayGesture(currentOnFreePlayTouchesChanged) }
            } else {
                // A corner is tested first, using half of cornerHitSize as its radius. Only when
                // no corner is hit does the tap go to a key.
                detectTapGestures(onTap = { offset ->
                    // Corner groups take precedence over the nearest key
                    val metrics = KeyboardMetrics(size.width.toFloat(), size.height.toFloat(), density)
                    val corner = HarmonettaLayout.corners.firstOrNull {
                        distance(offset, metrics.point(it.center)) <= metrics.cornerHitSize / 2f
                    }
                    if (corner != null) {
                        currentOnCornerTap(corner)
                    } else {
                        // Picks the closest key centre, then drops it if the tap lies beyond the
                        // key radius, so taps in gaps between keys do nothing.
                        HarmonettaLayout.keys
                            .minByOrNull { distance(offset, metrics.point(it.point)) }
                            ?.takeIf { distance(offset, metrics.point(it.point)) <= metrics.radius }
                            ?.let(currentOnKeyTap)
                    }
                })
            }
        }
    }
    Box(modifier = modifier) {

        // When the pills are shown, the keys are inset by 32dp top and bottom so the pills sit in
        // free space above and below them.
        val orientationInset = if (showOrientationPills) Modifier.padding(vertical = 32.dp) else Modifier

        // pointerInput comes after the padding, so touch coordinates and size match the area the
        // Canvas draws in and KeyboardMetrics gives the same positions for drawing and hit tests.
        // The chord and voicing keys restart gesture handling when they change.
        Canvas(
            modifier = Modifier.fillMaxSize().then(orientationInset)
                .pointerInput(chord, voicing, freePlayMode, block = pointerInputBlock)
        ) {
            val metrics = KeyboardMetrics(size.width, size.height, density)
            // With no voicing, no key is active.
            val activeKeys = voicing?.keyIds?.toSet() ?: emptySet()

            // Every key base is drawn before any cap, so each cap lands on top of all the bases,
            // including its neighbours'.
            HarmonettaLayout.keys.forEach { key ->
                val active = key.id in activeKeys
                // A key sounds if its id is playing, if its pitch matches playingPitch (which
                // lights every key with that pitch), or if it is held in free play.
                val sounding = (playingKeyId != null && key.id == playingKeyId) || key.pitch == playingPitch || key.id in freePlayKeyIds
                // A non-null highlightedPitches replaces the chord's own pitch set, so passing an
                // empty set highlights nothing.
                val inSet = (highlightedPitches ?: chord.pitchClasses).contains(key.pitch)
                val colour = if (sounding) HarmonettaColors.ivory else HarmonettaColors.roleColor(chord.intervalFor(key.pitch))
                // Precedence is sounding, then active, then in-set, and otherwise a plain
                // hairline.
                val edgeColour = when {
                    sounding -> colour
                    active -> colour.copy(alpha = 0.88f)
                    inSet -> colour.copy(alpha = 0.34f)
                    else -> HarmonettaColors.hairline
                }
                // Widths are in dp scaled to pixels. At density 2, a sounding key has a 5.6px
                // outline.
                val strokeWidth = (if (sounding) 2.8f else if (active) 2.1f else 1.1f) * density
                val center = metrics.point(key.point)
                val base = keyBasePath(center, metrics.radius)
                drawPath(base, HarmonettaColors.background)
                // Two wide, faint strokes under the outline give lit keys a glow: 8dp, then 4dp.
                if (sounding || active) {
                    drawPath(base, colour.copy(alpha = if (sounding) 0.20f else 0.13f), style = Stroke(width = 8f * density, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    drawPath(base, colour.copy(alpha = if (sounding) 0.28f else 0.19f), style = Stroke(width = 4f * density, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
                drawPath(base, edgeColour, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }

            // Recomputes the same per-key states as the base pass. The edge colours and alphas are
            // stronger here, and a sounding cap gets a white rim.
            HarmonettaLayout.keys.forEach { key ->
                val active = key.id in activeKeys
                val sounding = (playingKeyId != null && key.id == playingKeyId) || key.pitch == playingPitch || key.id in freePlayKeyIds
                val inSet = (highlightedPitches ?: chord.pitchClasses).contains(key.pitch)
                val colour = if (sounding) HarmonettaColors.ivory else HarmonettaColors.roleColor(chord.intervalFor(key.pitch))
                val edgeColour = when {
                    sounding -> Color.White
                    active -> colour
                    inSet -> colour.copy(alpha = 0.48f)
                    else -> HarmonettaColors.hairline
                }
                val center = metrics.point(key.point)
                val capPath = keyCapPath(center, metrics.radius)
                drawPath(capPath, HarmonettaColors.panel)

                // Sounding keys get a white-to-ivory diagonal fill and active keys get a diagonal
                // of their role colour. All other keys get a vertical panel gradient that spans
                // the key's bounding square.
                val feltPaint = if (sounding) {
                    Brush.linearGradient(
                        listOf(Color.White, HarmonettaColors.ivory.copy(alpha = 0.82f)),
                        start = center - Offset(metrics.radius, metrics.radius),
                        end = center + Offset(metrics.radius, metrics.radius)
                    )
                } else if (active) {
                    Brush.linearGradient(
                        listOf(colour.copy(alpha = 0.92f), colour.copy(alpha = 0.54f)),
                        start = center - Offset(metrics.radius, metrics.radius),
                        end = center + Offset(metrics.radius, metrics.radius)
                    )
                } else {
                    Brush.verticalGradient(
                        listOf(HarmonettaColors.elevatedPanel, HarmonettaColors.panel),
                        startY = center.y - metrics.radius,
                        endY = center.y + metrics.radius
                    )
                }
                drawPath(capPath, feltPaint)

                if (sounding || active) {
                    drawPath(
                        capPath,
                        colour.copy(alpha = if (sounding) 0.24f else 0.16f),
                        style = Stroke(
                            width = 7f * density,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )
                }
                // Outline widths follow the same order as the base pass: 2.8, 2.2 or 1.0 dp.
                drawPath(
                    capPath,
                    edgeColour,
                    style = Stroke(
                        width = (if (sounding) 2.8f else if (active) 2.2f else 1.0f) * density,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
                // The E key on row 2 carries a locator ring
                if (key.row == 2 && key.pitch == PitchClass.E) {
                    // The ring's stroke is 7% of the radius but never thinner than 2dp, so it
                    // stays visible on small layouts.
                    drawCircle(
                        Color.White.copy(alpha = 0.92f),
                        radius = metrics.radius * 0.41f,
                        center = center,
                        style = Stroke(width = max(density * 2f, metrics.radius * 0.07f))
                    )
                }
                // Text on lit keys uses the background colour to contrast with the bright fill.
                // Text on in-set keys takes the role colour, and the rest is dimmed.
                drawKeyName(
                    label = key.pitch.displayName(noteStyle),
                    center = center,
                    size = metrics.radius * 0.43f,
                    color = if (sounding || active) HarmonettaColors.background
                    else if (inSet) colour
                    else HarmonettaColors.text.copy(alpha = 0.78f)
                )
            }

            // Corners are drawn last, on top of the keys. Copper marks MAJOR_BASE corners and
            // brass marks all others.
            HarmonettaLayout.corners.forEach { corner ->
                val active = voicing?.cornerId == corner.id
                val colour = if (corner.kind == CornerKind.MAJOR_BASE) HarmonettaColors.copper else HarmonettaColors.brass
                val center = metrics.point(corner.center)
                // A selected corner gets a halo at 0.78 times the hit size, a filled disc the size
                // of its tap area and a white ring. An unselected one is only a faint 3dp dot.
                if (active) {
                    drawCircle(
                        colour.copy(alpha = 0.15f),
                        radius = metrics.cornerHitSize * 0.78f,
                        center = center
                    )
                }
                drawCircle(
                    if (active) colour else colour.copy(alpha = 0.30f),
                    radius = if (active) metrics.cornerHitSize / 2f else 3f * density,
                    center = center
                )
                if (active) {
                    drawCircle(
                        Color.White.copy(alpha = 0.82f),
                        radius = metrics.cornerHitSize / 2f,
                        center = center,
                        style = Stroke(1.5f * density)
                    )
                }
            }
        }
        // Back and front labels for orienting the keyboard, drawn on top of the Canvas.
        if (showOrientationPills) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            OrientationPill(title = "BACK", detail = "AWAY", up = true)
            // The weighted spacer takes all the remaining height, pushing the second pill to the
            // bottom edge.
            Spacer(modifier = Modifier.weight(1f))
            OrientationPill(title = "FRONT", detail = "PLAYER", up = false)
        }
        }
    }
}

/**
 * A rounded label with an up or down arrow, a bold title and a smaller detail word, all tinted
 * from the brass palette.
 */
@Composable
private fun OrientationPill(title: String, detail: String, up: Boolean) {
    Row(
        modifier = Modifier
            .height(22.dp)
            .background(HarmonettaColors.brass.copy(alpha = 0.08f), RoundedCornerShape(50))
            .border(0.8.dp, HarmonettaColors.brass.copy(alpha = 0.16f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Icon(
            if (up) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward,
            contentDescription = null,
            modifier = Modifier.height(11.dp),
            tint = HarmonettaColors.brass.copy(alpha = 0.88f)
        )
        Text(title, color = HarmonettaColors.brass.copy(alpha = 0.88f), fontSize = 11.sp, letterSpacing = 1.3.sp)
        Text(detail, color = HarmonettaColors.secondary.copy(alpha = 0.72f), fontSize = 8.sp, letterSpacing = 0.7.sp)
    }
}

/**
 * Draws text through the platform Canvas, so that size is a raw pixel text size and the label is
 * centred both ways on center.
 */
private fun DrawScope.drawKeyName(label: String, center: Offset, size: Float, color: Color) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = size
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // Compose colour channels run from 0 to 1. Scaling by 255 and truncating gives the
        // platform's 0–255 ARGB, e.g. alpha 0.78 becomes 198.
        this.color = android.graphics.Color.argb(
            (color.alpha * 255f).toInt(),
            (color.red * 255f).toInt(),
            (color.green * 255f).toInt(),
            (color.blue * 255f).toInt()
        )
    }
    // ascent is negative and descent positive, so this moves the baseline down by half the text
    // height. With ascent -20 and descent 5, the baseline is center.y + 7.5, which centres the
    // glyphs vertically.
    val baseline = center.y - (paint.descent() + paint.ascent()) / 2f
    drawIntoCanvas { canvas ->
        canvas.nativeCanvas.drawText(label, center.x, baseline, paint)
    }
}

/**
 * Builds the key outline inside the square of side 2×radius around center: a hexagon pointed at
 * top and bottom, with short curves rounding each corner.
 */
fun keyBasePath(center: Offset, radius: Float): Path {
    val left = center.x - radius
    val top = center.y - radius
    val width = radius * 2f
    val height = radius * 2f
    return Path().apply {
        // Every coordinate is a fraction of the box. With radius 40 at (100, 100), the box starts
        // at (60, 60) with side 80, so the first point is (97.6, 62).
        moveTo(left + width * 0.470f, top + height * 0.025f)
        quadraticBezierTo(left + width * 0.500f, top, left + width * 0.530f, top + height * 0.025f)
        lineTo(left + width * 0.880f, top + height * 0.230f)
        quadraticBezierTo(left + width * 0.920f, top + height * 0.250f, left + width * 0.920f, top + height * 0.300f)
        lineTo(left + width * 0.920f, top + height * 0.700f)
        quadraticBezierTo(left + width * 0.920f, top + height * 0.750f, left + width * 0.880f, top + height * 0.770f)
        lineTo(left + width * 0.530f, top + height * 0.975f)
        quadraticBezierTo(left + width * 0.500f, top + height, left + width * 0.470f, top + height * 0.975f)
        lineTo(left + width * 0.120f, top + height * 0.770f)
        quadraticBezierTo(left + width * 0.080f, top + height * 0.750f, left + width * 0.080f, top + height * 0.700f)
        lineTo(left + width * 0.080f, top + height * 0.300f)
        quadraticBezierTo(left + width * 0.080f, top + height * 0.250f, left + width * 0.120f, top + height * 0.230f)
        close()
    }
}

/**
 * Builds the cap, which is smaller than the base: a fairly flat top near 23% of the box height,
 * widest at 31%, narrowing through curves to a rounded point near the bottom. It uses the same box
 * as keyBasePath, so the two line up for any centre and radius.
 */
fun keyCapPath(center: Offset, radius: Float): Path {
    val left = center.x - radius
    val top = center.y - radius
    val width = radius * 2f
    val height = radius * 2f
    return Path().apply {
        moveTo(left + width * 0.150f, top + height * 0.235f)
        quadraticBezierTo(left + width * 0.500f, top + height * 0.180f, left + width * 0.850f, top + height * 0.235f)
        quadraticBezierTo(left + width * 0.920f, top + height * 0.230f, left + width * 0.930f, top + height * 0.310f)
        quadraticBezierTo(left + width * 0.840f, top + height * 0.670f, left + width * 0.550f, top + height * 0.945f)
        quadraticBezierTo(left + width * 0.500f, top + height * 0.995f, left + width * 0.450f, top + height * 0.945f)
        quadraticBezierTo(left + width * 0.160f, top + height * 0.670f, left + width * 0.070f, top + height * 0.310f)
        quadraticBezierTo(left + width * 0.080f, top + height * 0.230f, left + width * 0.150f, top + height * 0.235f)
        close()
    }
}

/**
 * Euclidean distance between two points, computed in Double and returned as Float, for comparison
 * against pixel radii.
 */
internal fun distance(first: Offset, second: Offset): Float =
    hypot((first.x - second.x).toDouble(), (first.y - second.y).toDouble()).toFloat()
