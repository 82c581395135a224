/*
 * Converts a song to and from a versioned JSON envelope, and moves a song into another key.
 * Encoding writes the song's fields, sections and steps, storing chord qualities and enum rules as
 * fixed strings. Decoding checks the envelope and size limits, gives sections new IDs, clamps
 * numbers into allowed ranges and picks each step's shape again through SongShapeRanking.
 * Transposing also picks new shapes after moving roots and basses. The qualityNames list must
 * match ChordQuality's entries in order and length, because both directions index it by ordinal.
 */
package com.quareto.harmonettamap

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object SongExchange {
    /**
     * decode accepts a file only if both the format and the version match these values exactly.
     */
    private const val FORMAT = "com.quareto.harmonetta.song"
    private const val VERSION = 1
    /**
     * Position i holds the name for the ChordQuality whose ordinal is i, so reordering either list
     * changes how existing files read.
     */
    private val qualityNames = listOf(
        "major", "minor", "diminished",
        "augmented", "suspendedSecond", "suspendedFourth", "powerFifth", "sixth", "minorSixth", "addNine",
        "minorAddNine", "sixNine", "dominantSeventh", "majorSeventh", "minorSeventh", "diminishedSeventh",
        "halfDiminishedSeventh", "minorMajorSeventh", "augmentedMajorSeventh", "dominantSeventhSusFour",
        "dominantNinth", "majorNinth", "minorNinth", "dominantEleventh", "majorEleventh", "minorEleventh",
        "dominantThirteenth", "majorThirteenth", "minorThirteenth", "dominantFlatFive", "dominantSharpFive",
        "dominantFlatNine", "dominantSharpNine", "ninthFlatFive", "ninthSharpFive", "dominantSharpEleven",
        "dominantFlatThirteen", "thirteenthFlatNine", "alteredDominant"
    )

    private fun ChordQuality.qualityName(): String = qualityNames[ordinal]
    private fun qualityNamed(name: String): ChordQuality {
        // An unknown name gives indexOf -1, getOrNull(-1) gives null, and the exception follows.
        return ChordQuality.entries.getOrNull(qualityNames.indexOf(name))
            ?: throw IllegalArgumentException("Unsupported chord quality: $name")
    }

    fun encode(song: HarmonettaSong): String {
        // Guards the ordinal mapping and throws IllegalStateException before anything is written
        // if the counts differ.
        check(qualityNames.size == ChordQuality.entries.size)
        val sections = JSONArray().apply {
            song.sections.forEach {
                put(JSONObject().apply {
                    put("id", it.id)
                    put("name", it.name)
                    put("repeatCount", it.repeatCount)
                    put("isCollapsed", it.isCollapsed)
                    put("repeatFromSectionID", it.repeatFromSectionId)
                    put("rangeRepeatCount", it.rangeRepeatCount)
                })
            }
        }
        val steps = JSONArray().apply {
            song.steps.forEach {
                put(JSONObject().apply {
                    put("id", it.id)
                    put("rootRawValue", it.chord.root.semitone)
                    put("qualityRawValue", it.chord.quality.qualityName())
                    // org.json drops a key whose put value is null, so a step with no bass has no
                    // key, which decode's nullableInt reads as null.
                    put("bassRawValue", it.chord.bass?.semitone)
                    put("shapeID", it.shapeId)
                    put("playbackOctaveOffset", it.playbackOctaveOffset)
                    put("lyric", it.lyric)
                    put("beats", it.beats)
                    put("sectionID", it.sectionId)
                    put(
                        "passRule", when (it.passRule) {
                            SongPassRule.EVERY_PASS -> "everyPass"; SongPassRule.EARLIER_PASSES -> "earlierPasses"; SongPassRule.LAST_PASS -> "lastPass"
                        }
                    )
                })
            }
        }
        val content = JSONObject().apply {
            put("id", song.id)
            put("name", song.name)
            // A song with no key omits keyRawValue in the same way.
            put("keyRawValue", song.key?.semitone); put("tempoBPM", song.tempoBPM); put(
            "timeSignatureNumerator", song.timeSignatureNumerator
        )
            put("timeSignatureDenominator", song.timeSignatureDenominator); put(
            "rhythmPattern", when (song.rhythmPattern) {
                SongRhythmPattern.CHANGES -> "changes"; SongRhythmPattern.EVERY_BEAT -> "everyBeat"; SongRhythmPattern.ONE_AND_THREE -> "oneAndThree"
            }
        )
            put("clickEnabled", song.clickEnabled); put("sections", sections); put("steps", steps)
        }
        return JSONObject().put("format", FORMAT).put("version", VERSION).put("song", content).toString(2)
    }

    fun decode(text: String): HarmonettaSong {
        // The length is checked before parsing, so oversized text never reaches the JSON parser.
        require(text.length <= 2_000_000) { "Song file is too large." }
        val envelope = JSONObject(text)
        // optString gives "" and optInt gives 0 when a field is missing, so a missing format or
        // version fails this check.
        require(envelope.optString("format") == FORMAT && envelope.optInt("version") == VERSION) { "This is not a supported Harmonetta Map song file." }
        val content = envelope.getJSONObject("song")
        val sectionArray = content.optJSONArray("sections") ?: JSONArray()
        val stepArray = content.optJSONArray("steps") ?: JSONArray()
        require(sectionArray.length() <= 100 && stepArray.length() <= 1_000) { "Song file is too large." }
        // Imported sections get fresh IDs; references to them are remapped below.
        val sectionIDs = buildMap { repeat(sectionArray.length()) { put(sectionArray.getJSONObject(it).getString("id"), UUID.randomUUID().toString()) } }
        // A repeatFromSectionID that matches no imported section maps to null through
        // sectionIDs::get, and collapse state is always reset to false.
        val sections = List(sectionArray.length()) { index ->
            val source = sectionArray.getJSONObject(index)
            SongSection(
                id = sectionIDs.getValue(source.getString("id")),
                name = source.optString("name"),
                repeatCount = source.optInt("repeatCount", 1).coerceIn(1, 8),
                isCollapsed = false,
                repeatFromSectionId = source.nullableString("repeatFromSectionID")?.let(sectionIDs::get),
                rangeRepeatCount = source.optInt("rangeRepeatCount", 1).coerceIn(1, 8)
            )
        }
        val steps = List(stepArray.length()) { index ->
            val source = stepArray.getJSONObject(index)
            // A root or bass number with no matching PitchClass, or an unknown quality name,
            // throws and aborts the whole import.
            val chord = ChordSelection(source.getInt("rootRawValue").pitch(), qualityNamed(source.getString("qualityRawValue")), source.nullableInt("bassRawValue")?.pitch())
            val selectedShapeID = source.optString("shapeID")
            val ranked = SongShapeRanking.ranked(chord, null, selectedShapeID)
            // Keeps the stored shape if the ranking still offers it; otherwise takes the
            // top-ranked shape, or an empty string when nothing ranks.
            val shapeID = ranked.firstOrNull { it.id == selectedShapeID }?.id ?: ranked.firstOrNull()?.id ?: ""
            SongChordStep(
                chord = chord,
                shapeId = shapeID,
                playbackOctaveOffset = source.optInt("playbackOctaveOffset", 0).takeIf { it in listOf(-12, 0, 12) } ?: 0,
                lyric = source.optString("lyric"),
                beats = source.optInt("beats", 4).coerceIn(1, 16),
                sectionId = source.nullableString("sectionID")?.let(sectionIDs::get),
                passRule = when (source.optString("passRule", "everyPass")) {
                    "earlierPasses" -> SongPassRule.EARLIER_PASSES; "lastPass" -> SongPassRule.LAST_PASS; else -> SongPassRule.EVERY_PASS
                }
            )
        }
        // The stored song id is not read, and a blank name becomes "Imported Song".
        return HarmonettaSong(
            name = content.optString("name").ifBlank { "Imported Song" },
            key = content.nullableInt("keyRawValue")?.pitch(),
            tempoBPM = content.optInt("tempoBPM", 100).coerceIn(40, 200),
            timeSignatureNumerator = content.optInt("timeSignatureNumerator", 4).coerceIn(1, 16),
            timeSignatureDenominator = content.optInt("timeSignatureDenominator", 4),
            rhythmPattern = when (content.optString("rhythmPattern", "changes")) {
                "everyBeat" -> SongRhythmPattern.EVERY_BEAT; "oneAndThree" -> SongRhythmPattern.ONE_AND_THREE; else -> SongRhythmPattern.CHANGES
            },
            clickEnabled = content.optBoolean("clickEnabled", true),
            sections = sections,
            steps = steps
        )
    }

    fun transpose(song: HarmonettaSong, to: PitchClass): HarmonettaSong {
        // The reference key is the song key, else the first step's root, else C.
        val currentKey = song.key ?: song.steps.firstOrNull()?.chord?.root ?: PitchClass.C
        // Adding 12 keeps the result non-negative: from A (9) to D (2) gives (2 - 9 + 12) % 12 =
        // 5.
        val interval = (to.semitone - currentKey.semitone + 12) % 12
        // With no shift, only the key changes and the existing shapes stay as they are.
        if (interval == 0) return song.copy(key = to)
        val steps = song.steps.map { step ->
            val transposed = step.chord.copy(
                root = step.chord.root.transposed(interval),
                bass = step.chord.bass?.transposed(interval)
            )
            // The old shape is discarded, and the top-ranked shape for the moved chord is used, or
            // "" if none.
            val shape = SongShapeRanking.ranked(transposed, null).firstOrNull()?.id ?: ""
            step.copy(chord = transposed, shapeId = shape)
        }
        return song.copy(key = to, steps = steps)
    }

    /**
     * Searches the entries linearly for a matching semitone.
     */
    private fun Int.pitch() = PitchClass.entries.firstOrNull { it.semitone == this }
        ?: throw IllegalArgumentException("Invalid note in song file.")
    /**
     * isNull is true both for a missing key and for an explicit JSON null.
     */
    private fun JSONObject.nullableInt(name: String) = if (isNull(name)) null else getInt(name)
    /**
     * optString turns a JSON null into the text "null", so that text and blank values both count
     * as absent.
     */
    private fun JSONObject.nullableString(name: String) = optString(name).takeIf { it.isNotBlank() && it != "null" }
}
