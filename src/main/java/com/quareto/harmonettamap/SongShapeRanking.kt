/*
 * Picks and orders the voicings offered for a chord step in a song. ranked orders every voicing
 * HarmonettaLayout lists for a chord by key touches, then by closeness to the previous shape, cuts
 * the list to shortlistLimit, and can pin a kept shape in the last slot. Results are memoized in a
 * shared LRU map. transitionLabel puts the same center-to-center distance into words.
 */
package com.quareto.harmonettamap

import kotlin.math.hypot

object SongShapeRanking {
    const val shortlistLimit = 12

    // Access-ordered map that drops the least recently used rankings beyond 256 entries.
    private val cache = object : LinkedHashMap<String, List<HarmonettaVoicing>>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<HarmonettaVoicing>>): Boolean = size > 256
    }

    /**
     * Falls back to the chord's first voicing when no id matches step.shapeId, and returns null
     * only if the chord has no voicings.
     */
    fun selected(step: SongChordStep): HarmonettaVoicing? {
        val voicings = HarmonettaLayout.voicings(step.chord)
        return voicings.firstOrNull { it.id == step.shapeId } ?: voicings.firstOrNull()
    }

    fun ranked(chord: ChordSelection, previous: HarmonettaVoicing?, keeping: String? = null): List<HarmonettaVoicing> {
        // The key joins root, quality, bass, previous shape id and kept id; a null bass or
        // previous shape puts the text null in its place.
        val cacheKey = "${chord.root.name}|${chord.quality.name}|${chord.bass?.name}|${previous?.id}|$keeping"
        // The lock is held only for the lookup and the store, so the ranking itself runs outside
        // it.
        synchronized(cache) { cache[cacheKey]?.let { return it } }
        val all = HarmonettaLayout.voicings(chord)
        val ranked = if (previous == null) all else all.sortedWith(
            compareBy<HarmonettaVoicing> { HarmonettaLayout.touchCount(it) }
                .thenBy { transitionScore(previous, it) },
        )
        val shortlist = ranked.take(shortlistLimit).toMutableList()
        // If the kept shape fell outside the shortlist, it replaces the last item
        // so the output stays within shortlistLimit.
        if (keeping != null && shortlist.none { it.id == keeping }) {
            val savedShape = all.firstOrNull { it.id == keeping }
            if (savedShape != null && shortlist.isNotEmpty()) {
                shortlist[shortlist.lastIndex] = savedShape
            }
        }
        synchronized(cache) { cache[cacheKey] = shortlist }
        return shortlist
    }

    fun transitionLabel(previous: HarmonettaVoicing?, current: HarmonettaVoicing): String {
        if (previous == null) return "Opening shape"
        val first = HarmonettaLayout.center(previous)
        val second = HarmonettaLayout.center(current)
        val distance = hypot((first.x - second.x).toDouble(), (first.y - second.y).toDouble()).toFloat()
        return when {
            distance < 0.7f -> "Minimal hand movement"
            distance < 1.45f -> "Nearby transition"
            distance < 2.4f -> "Moderate reach"
            else -> "Wide transition"
        }
    }

    private fun transitionScore(previous: HarmonettaVoicing, current: HarmonettaVoicing): Float {
        val first = HarmonettaLayout.center(previous)
        val second = HarmonettaLayout.center(current)
        val distance = hypot((first.x - second.x).toDouble(), (first.y - second.y).toDouble()).toFloat()
        val changed = previous.keyIds.toSet().subtract(current.keyIds.toSet()).size +
            current.keyIds.toSet().subtract(previous.keyIds.toSet()).size
        // For example, centers 1.0 apart, two keys that differ between the shapes and a span of 3
        // give 10 + 0.7 + 0.18 = 10.88, so distance weighs most.
        return distance * 10f + changed * 0.35f + current.span * 0.06f
    }
}
