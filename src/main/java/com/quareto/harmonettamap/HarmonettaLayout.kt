/*
 * Models a grid of pitch keys laid out on a triangular lattice and finds key sets, called
 * voicings, that play a chosen chord. Keys are built first, and corners are then derived from
 * their positions: unit triangles whose three pitches form a major or minor triad. The voicings
 * function seeds each candidate from a matching corner and adds one key for each remaining
 * required pitch. It falls back to corner-free selections when no corner yields a voicing, then
 * deduplicates, ranks and caches the results. The remaining helpers map a voicing back to its
 * keys, pitches and centroid, give it descriptive labels, or pick the voicing nearest a corner.
 */
package com.quareto.harmonettamap

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt

object HarmonettaLayout {
    /**
     * Rows alternate between six and seven keys (6+7+6+7+6), giving 32 keys, and the list index of
     * a row is its vertical position.
     */
    private val rowPitches = listOf(
        listOf(PitchClass.D, PitchClass.F_SHARP, PitchClass.A_SHARP, PitchClass.D, PitchClass.F_SHARP, PitchClass.A_SHARP),
        listOf(PitchClass.F, PitchClass.A, PitchClass.C_SHARP, PitchClass.F, PitchClass.A, PitchClass.C_SHARP, PitchClass.F),
        listOf(PitchClass.C, PitchClass.E, PitchClass.G_SHARP, PitchClass.C, PitchClass.E, PitchClass.G_SHARP),
        listOf(PitchClass.D_SHARP, PitchClass.G, PitchClass.B, PitchClass.D_SHARP, PitchClass.G, PitchClass.B, PitchClass.D_SHARP),
        listOf(PitchClass.A_SHARP, PitchClass.D, PitchClass.F_SHARP, PitchClass.A_SHARP, PitchClass.D, PitchClass.F_SHARP)
    )

    // Rows of six keys are shifted half a key to the right; rows are sqrt(3)/2 apart.
    val keys: List<HarmonettaKey> = buildList {
        var id = 0
        rowPitches.forEachIndexed { row, pitches ->
            val x0 = if (pitches.size == 6) 0.5f else 0f
            pitches.forEachIndexed { col, pitch ->
                add(HarmonettaKey(id, row, col, pitch, Vec2(x0 + col, row * (sqrt(3.0).toFloat() / 2f))))
                id++
            }
        }
    }

    // Every set of three mutually adjacent keys that forms a major or minor triad.
    val corners: List<CornerGroup> = buildList {
        var id = 0
        // Runs once when the object is initialised, testing every unordered triple of the 32 keys,
        // about 4960 triples.
        for (a in keys.indices) for (b in a + 1 until keys.size) for (c in b + 1 until keys.size) {
            val group = listOf(keys[a], keys[b], keys[c])
            val distances = listOf(distance(group[0].point, group[1].point), distance(group[0].point, group[2].point), distance(group[1].point, group[2].point))
            // Neighbours in the same row are 1 apart, and diagonal neighbours in adjacent rows are
            // 1 apart too (dx 0.5, dy 0.866), so only unit triangles pass.
            if (distances.all { abs(it - 1f) < 0.03f }) {
                val pitches = group.map { it.pitch }.toSet()
                // Triangles whose pitches form no triad, including those with repeated pitches,
                // are skipped without using an id.
                val ident = triadIdentity(pitches) ?: continue
                add(CornerGroup(id++, group.map { it.id }, Vec2(group.map { it.point.x }.average().toFloat(), group.map { it.point.y }.average().toFloat()), ident.first, ident.second))
            }
        }
    }

    /**
     * The point midway along the 0–6 row width, at the height of the middle row.
     */
    private val instrumentCenter = Vec2(3f, sqrt(3.0).toFloat())
    /**
     * The y position of the last row plus a 1.05 margin, about 4.51.
     */
    val logicalHeight = 4f * (sqrt(3.0).toFloat() / 2f) + 1.05f

    fun voicings(chord: ChordSelection): List<HarmonettaVoicing> {
        // Only the lookup and the store hold the lock, so two threads can compute the same chord
        // at once, and the later store wins.
        synchronized(voicingCache) { voicingCache[chord]?.let { return it } }
        val all = chord.pitchClasses
        val required = chord.requiredPitches
        val byId = keys.associateBy { it.id }
        val output = mutableListOf<HarmonettaVoicing>()
        val cornerKind = chord.transpositionCornerKind()
        corners.filter { it.kind == cornerKind && it.root == chord.root }
            .forEach { corner ->
                val seed = corner.keyIds.mapNotNull(byId::get)
                val seedPitches = seed.map { it.pitch }.toSet()
                // The seed must contain three distinct pitches, all of them in the chord.
                if (seedPitches.size != 3 || !all.containsAll(seedPitches)) return@forEach
                // Each remove drops one occurrence, so remaining keeps only the required pitches
                // that the corner does not already supply.
                val remaining = required.toMutableList().apply { seed.forEach { remove(it.pitch) } }
                // Seed keys are excluded so that no key is chosen twice.
                keySelections(remaining, corner.keyIds.toSet()).forEach { addition ->
                    val selected = seed + addition
                    val ids = selected.map { it.id }.sorted()
                    output += HarmonettaVoicing(ids.joinToString("-"), ids, corner.id, maximumDistance(selected))
                }
            }
        // With an empty required list, this yields a single empty selection.
        if (output.isEmpty()) keySelections(required.sortedBy { it.semitone }, emptySet()).forEach { selected ->
            val ids = selected.map { it.id }.sorted()
            output += HarmonettaVoicing(ids.joinToString("-"), ids, null, maximumDistance(selected))
        }
        // For duplicate key sets, keep the candidate with the smallest span.
        val unique = LinkedHashMap<String, HarmonettaVoicing>()
        for (candidate in output) {
            val current = unique[candidate.id]
            // The comparison is strict, so on equal spans the earliest candidate is kept.
            if (current != null && !(candidate.span < current.span)) continue
            unique[candidate.id] = candidate
        }
        val result = unique.values
            .sortedWith(compareBy<HarmonettaVoicing>({ touchCount(it) }, { it.span }, { distance(center(it), instrumentCenter) }, { voicing -> voicing.keyIds.mapNotNull(byId::get).minOfOrNull { it.point.x } ?: 0f }))
            .take(128)
        synchronized(voicingCache) { voicingCache[chord] = result }
        return result
    }

    // Access-ordered LRU cache holding at most 64 chords.
    private val voicingCache = object : LinkedHashMap<ChordSelection, List<HarmonettaVoicing>>(64, 0.75f, true) {
        // Because the map is access-ordered, each get moves its entry to the end, so the eldest
        // entry removed here is the least recently used.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<ChordSelection, List<HarmonettaVoicing>>) = size > 64
    }

    fun keysFor(voicing: HarmonettaVoicing?): List<HarmonettaKey> {
        if (voicing == null) return emptyList()
        val ids = voicing.keyIds.toSet()
        return keys.filter { it.id in ids }
    }

    fun pitchesFor(voicing: HarmonettaVoicing?): List<PitchClass> = keysFor(voicing).map { it.pitch }.toSet().sortedBy { it.semitone }

    // A corner is played with one touch, so its three keys count as one.
    fun touchCount(voicing: HarmonettaVoicing): Int = max(1, voicing.keyIds.size - if (voicing.cornerId == null) 0 else 2)

    fun center(voicing: HarmonettaVoicing): Vec2 {
        val selected = keysFor(voicing)
        if (selected.isEmpty()) return instrumentCenter
        return Vec2(selected.map { it.point.x }.average().toFloat(), selected.map { it.point.y }.average().toFloat())
    }

    fun locationLabel(voicing: HarmonettaVoicing): String {
        val c = center(voicing)
        val horizontal = when {
            c.x < 2.45f -> "Left"
            c.x > 3.55f -> "Right"
            else -> "Center"
        }
        val vertical = when {
            // Row 0 sits at y = 0, so a small y means the back rows.
            c.y < 1.20f -> "Back"
            c.y > 2.27f -> "Front"
            else -> "Middle"
        }
        return "$horizontal–$vertical"
    }

    fun compactnessLabel(voicing: HarmonettaVoicing): String = when {
        // Span is the largest distance between any two keys, so a bare corner has span 1 and
        // counts as Compact.
        voicing.span <= 2.05f -> "Compact"
        voicing.span <= 3.25f -> "Balanced"
        else -> "Wide"
    }

    fun closestVoicingIndex(voicings: List<HarmonettaVoicing>, corner: CornerGroup): Int? {
        if (voicings.isEmpty()) return null
        val byId = corners.associateBy { it.id }
        // Voicings built on the given corner always win; others are ranked by how far their corner and keys lie from it.
        fun score(voicing: HarmonettaVoicing): Float {
            // The −10000 offset ranks every voicing on this corner above all others, ordered among
            // themselves by span.
            if (voicing.cornerId == corner.id) return voicing.span - 10_000f
            val centroid = center(voicing)
            // A voicing without a corner is measured from its own centroid.
            val cornerCenter = voicing.cornerId?.let { byId[it]?.center } ?: centroid
            return distance(cornerCenter, corner.center) * 100f + distance(centroid, corner.center) * 10f + voicing.span
        }
        return voicings.indices.minByOrNull { score(voicings[it]) }
    }

    // All ways to pick one distinct key for each pitch, in order.
    private fun keySelections(pitches: List<PitchClass>, excluded: Set<Int>): List<List<HarmonettaKey>> {
        // An empty pitch list ends the recursion with one empty selection. A pitch with no free
        // key produces no selections at all.
        val pitch = pitches.firstOrNull() ?: return listOf(emptyList())
        val options = keys.filter { it.pitch == pitch && it.id !in excluded }
        val later = pitches.drop(1)
        // For example, pitches [C, E] with two free keys each give four combinations, each in
        // pitch order.
        return options.flatMap { option -> keySelections(later, excluded + option.id).map { listOf(option) + it } }
    }

    private fun maximumDistance(selected: List<HarmonettaKey>): Float {
        var maximum = 0f
        // Returns 0 when fewer than two keys are given.
        for (a in selected.indices) for (b in a + 1 until selected.size) maximum = max(maximum, distance(selected[a].point, selected[b].point))
        return maximum
    }

    private fun triadIdentity(pitches: Set<PitchClass>): Pair<CornerKind, PitchClass>? {
        for (root in PitchClass.entries) {
            if (pitches == setOf(root, root.transposed(4), root.transposed(7))) return CornerKind.MAJOR_BASE to root
            if (pitches == setOf(root, root.transposed(3), root.transposed(7))) return CornerKind.MINOR_RAISED to root
        }
        return null
    }

    private fun distance(a: Vec2, b: Vec2): Float = hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()
}
