/*
 * Tracks multi-touch free play and reports the combined held keys and their MIDI notes after every
 * pointer event. Each pressed pointer resolves to a corner group, else the nearest key, and its
 * keys are stored per pointer id, so lifting one finger drops only its own keys. The listener
 * always receives empty sets on exit.
 */
package com.quareto.harmonettamap

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.max

internal suspend fun AwaitPointerEventScope.freePlayGesture(
    onFreePlayTouchesChanged: (Set<Int>, Set<Int>) -> Unit
) {
    // Keys held by each pointer id; an entry is overwritten on every pressed change and removed on
    // release.
    val activeByPointer = mutableMapOf<Long, Set<Int>>()

    try {
        while (true) {
            val event = awaitPointerEvent()
            val metrics = KeyboardMetrics(size.width.toFloat(), size.height.toFloat(), density)

            event.changes.forEach { change ->
                if (change.pressed) {
                    val point = change.position
                    val corner = HarmonettaLayout.corners.minByOrNull {
                        distance(metrics.point(it.center), point)
                    }
                    val keyIds = when {
                        // Corner reach is the larger of 22 dp and 62% of cornerHitSize, so corners
                        // stay reachable on small layouts.
                        corner != null &&
                            distance(metrics.point(corner.center), point) <=
                            max(density * 22f, metrics.cornerHitSize * 0.62f) ->
                            corner.keyIds.toSet()

                        else -> {
                            // Nearest key within reach, otherwise keep what this pointer already held
                            HarmonettaLayout.keys.minByOrNull {
                                distance(metrics.point(it.point), point)
                            }
                                ?.takeIf { key ->
                                    distance(metrics.point(key.point), point) <= metrics.radius * 0.78f
                                }
                                ?.let { setOf(it.id) }
                                ?: activeByPointer[change.id.value].orEmpty()
                        }
                    }

                    activeByPointer[change.id.value] = keyIds
                } else {
                    activeByPointer.remove(change.id.value)
                }
                // Consuming marks the change as handled for other pointer input handlers.
                change.consume()
            }

            val touchedKeys = activeByPointer.values.flatten().toSet()
            // Notes count up from MIDI 60, so a key whose pitch has semitone 7 gives note 67.
            val midiNotes = HarmonettaLayout.keys
                .filter { it.id in touchedKeys }
                .map { 60 + it.pitch.semitone }
                .toSet()
            onFreePlayTouchesChanged(touchedKeys, midiNotes)

            // Breaking once every pointer is up lets the finally block send the release.
            if (event.changes.none { it.pressed }) {
                break
            }
        }
    } finally {
        // Release every note once the gesture ends or is cancelled
        onFreePlayTouchesChanged(emptySet(), emptySet())
    }
}
