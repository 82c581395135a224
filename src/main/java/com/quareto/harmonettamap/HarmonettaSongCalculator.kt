/*
 * Keeps an edited song within the ranges the decoders allow: clampAlterations clamps tempo, time
 * signature, repeat counts, beats and octave offsets, and normalize makes every step point at an
 * existing section by the store's migration rule. Neither touches the typed name.
 */
package com.quareto.harmonettamap

object HarmonettaSongCalculator {
    fun normalize(song: HarmonettaSong): HarmonettaSong = migrateSong(song)
}

internal fun HarmonettaSong.clampAlterations(): HarmonettaSong = copy(
    tempoBPM = tempoBPM.coerceIn(40, 200),
    timeSignatureNumerator = timeSignatureNumerator.coerceIn(1, 16),
    sections = sections.map { it.copy(repeatCount = it.repeatCount.coerceIn(1, 8), rangeRepeatCount = it.rangeRepeatCount.coerceIn(1, 8)) },
    steps = steps.map {
        it.copy(
            beats = it.beats.coerceIn(1, 16),
            playbackOctaveOffset = it.playbackOctaveOffset.takeIf { offset -> offset == 0 || offset == 12 || offset == -12 } ?: 0
        )
    }
)
