/*
 * Turns chart text into a ParsedSongChart by reading it line by line. Bracketed chord lines,
 * circuit lines and all-caps headings each take their own path. The pendingSection variable
 * carries the latest heading forward to the next chord that parses. chord() splits a symbol into
 * root, optional accidental, quality suffix and slash bass, and uses pitch() for both root and
 * bass.
 */
package com.quareto.harmonettamap

object SongChartParser {
    private val brackets = Regex("")

    fun parse(text: String): ParsedSongChart {
        var name: String? = null
        var key: PitchClass? = null
        var pendingSection: String? = null
        val steps = mutableListOf<SongChordStep>()
        val unknown = mutableListOf<String>()

        text.lines().forEach { raw ->
            val line = raw.trim().trimEnd(*charArrayOf())
            if (line.isBlank()) return@forEach
            if (line.contains("Harmonetta accompaniment", ignoreCase = true)) {
                // When the text after the dash is missing or is not a pitch, the previously found
                // key is kept.
                key = pitch(line.substringAfter('—', "").trim()) ?: key
                return@forEach
            }
            val matches = brackets.findAll(line).toList()
            if (matches.isEmpty()) {
                if (line.contains(":") && line.contains("")) {
                    val section = line.substringBefore(':').trim()
                    // Circuit pieces that fail to parse are dropped silently and are not added to
                    // the unrecognized list.
                    val circuit = line.substringAfter(':').split(*charArrayOf())
                        .mapNotNull { chord(it.trim()) }
                    // If no piece parses, the line falls through to the heading check below.
                    if (circuit.isNotEmpty()) {
                        // Only the first chord of a circuit line carries the section title
                        circuit.forEachIndexed { i, c ->
                            steps += SongChordStep(chord = c, shapeId = "", sectionTitle = if (i == 0) section else null)
                        }
                        return@forEach
                    }
                }
                // An all-caps line without a colon is the song title first, then section headings
                val letters = line.filter { it.isLetter() }
                // For example, "VERSE" has five letters, is all caps and has no colon, so it
                // becomes "Verse". Lines with fewer than four letters are ignored.
                if (letters.length >= 4 && line == line.uppercase() && !line.contains(':')) {
                    val label = line.lowercase().replaceFirstChar { it.titlecase() }
                    if (name == null) name = label else pendingSection = label
                }
                return@forEach
            }
            matches.forEachIndexed { i, m ->
                val symbol = m.groupValues[1]
                val c = chord(symbol)
                if (c == null) {
                    unknown += symbol
                } else {
                    // The lyric is the text after this match, up to the next match or to the end
                    // of the line.
                    val end = matches.getOrNull(i + 1)?.range?.first ?: line.length
                    steps += SongChordStep(
                        chord = c,
                        shapeId = "",
                        lyric = line.substring(m.range.last + 1, end).trim(),
                        sectionTitle = pendingSection
                    )
                    // The heading is cleared only after a recognized chord, so an unknown symbol
                    // does not use it up.
                    pendingSection = null
                }
            }
        }
        return ParsedSongChart(name, key, steps, unknown)
    }

    /**
     * Input is uppercased and the sharp and flat glyphs are normalized before lookup, so "Bb"
     * becomes "BB" and maps to semitone 10. Unmatched text yields null.
     */
    private fun pitch(value: String): PitchClass? = mapOf(
        "" to 0, "" to 1, "" to 1, "" to 2, "" to 3,
        "" to 3, "" to 4, "" to 5, "" to 6, "" to 6,
        "" to 7, "" to 8, "" to 8, "" to 9, "" to 10,
        "BB" to 10, "" to 11
    )[value.uppercase()
        .replace('♯', '#')
        .replace('♭', 'B')]?.let { s -> PitchClass.entries.firstOrNull { it.semitone == s } }

    private fun chord(value: String): ChordSelection? {
        val text = value.trim()
        // Only an uppercase letter from A to G can start a root.
        if (text.isEmpty() || text[0] !in 'A'..'G') return null
        var rootText = text.substring(0, 1)
        var rest = text.drop(1)
        if (rest.firstOrNull() in listOf('#', '♯', 'b', '♭')) {
            rootText += rest.first(); rest = rest.drop(1)
        }
        val root = pitch(rootText) ?: return null
        var bass: PitchClass? = null
        // The bass is taken only when the text after the last slash parses as a pitch. Otherwise
        // the slash stays in the suffix.
        val slash = rest.lastIndexOf('/')
        if (slash >= 0) {
            pitch(rest.substring(slash + 1))?.let { bass = it; rest = rest.substring(0, slash) }
        }
        val suffix = rest.lowercase().replace('♯', '#').replace('♭', 'b')
        // Matching ignores case and accidental glyphs. The when branch adds the aliases aug, min
        // and madd9.
        val quality = ChordQuality.entries.firstOrNull {
            it.symbol.lowercase().replace('♯', '#').replace('♭', 'b') == suffix
        } ?: when (suffix) {
            "aug" -> ChordQuality.AUGMENTED
            "min" -> ChordQuality.MINOR
            "madd9" -> ChordQuality.MINOR_ADD9
            else -> null
        }
        // A null result makes the bracketed caller record the symbol as unknown.
        return quality?.let { ChordSelection(root, it, bass) }
    }
}
