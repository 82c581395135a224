/*
 * Keeps a song library and one unsaved draft as JSON in private shared preferences, and exposes
 * both as Compose state so readers recompose when either changes. The constructor loads the stored
 * list and draft, then adds a bundled sample song once. Every change replaces the songs list with
 * a new list sorted newest first and writes the whole list back through persistSongs. decodeSong
 * fills missing fields with defaults and clamps ranges, then passes each result through
 * migrateSong so every step ends up pointing at a section that exists.
 */
package com.quareto.harmonettamap

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SongLibraryStore(context: Context) {
    /**
     * The application context is kept for reading the bundled asset during init.
     */
    private val appContext = context.applicationContext
    private val preferences = context.getSharedPreferences("harmonetta_songs", Context.MODE_PRIVATE)

    /**
     * The list is always sorted by updatedAt, newest first, and only this store's methods can
     * replace it.
     */
    var songs by mutableStateOf(emptyList<HarmonettaSong>())
        private set

    var draft by mutableStateOf<HarmonettaSong?>(null)
        private set

    init {
        // Any exception here, such as an array element that is not an object, leaves songs as the
        // empty list instead of failing construction.
        runCatching {
            val json = JSONArray(preferences.getString(STORAGE_KEY, "[]"))
            songs = (0 until json.length())
                .map { index -> decodeSong(json.getJSONObject(index)) }
                .sortedByDescending { song -> song.updatedAt }
        }
        // The draft is decoded in its own block, so a broken draft cannot stop the library from
        // loading.
        runCatching {
            preferences.getString(DRAFT_KEY, null)?.let { encoded ->
                draft = decodeSong(JSONObject(encoded))
            }
        }
        // Add the bundled sample song once, unless a matching copy is already in the library.
        if (!preferences.getBoolean(SAMPLE_MARKER, false)) {
            // If the asset is missing or fails to decode, the block exits before the marker is
            // written, so the sample is tried again on the next launch.
            runCatching {
                val text = appContext.assets.open("la_vie_en_rose.json")
                    .bufferedReader()
                    .use { it.readText() }
                // The sample always gets the same fixed id, whatever id the asset carries.
                val sample = SongExchange.decode(text).copy(
                    id = "d8dbe4c0-6f0a-48c2-9c41-35e8b8475d90"
                )
                // A match is judged by name, tempo and the sum of step beats against fixed values,
                // not by id, so an edited copy of the sample does not count as present.
                val alreadyPresent = songs.any {
                    it.name == sample.name &&
                        it.tempoBPM == 72 &&
                        it.steps.sumOf(SongChordStep::beats) == 236
                }
                if (!alreadyPresent) {
                    songs = (songs + sample).sortedByDescending(HarmonettaSong::updatedAt)
                    persistSongs()
                }
                // The marker is set whether or not the sample was added, so later launches skip
                // this block.
                preferences.edit().putBoolean(SAMPLE_MARKER, true).apply()
            }
        }
    }

    /**
     * Saving an existing song moves it to the front, because the fresh timestamp is now the
     * newest.
     */
    fun save(song: HarmonettaSong) {
        val saved = song.copy(
            name = song.name.trim(),
            updatedAt = System.currentTimeMillis()
        )
        // Any entry with the same id is removed first, so saving replaces rather than duplicates.
        songs = (songs.filterNot { it.id == saved.id } + saved)
            .sortedByDescending(HarmonettaSong::updatedAt)
        persistSongs()
        clearDraft()
    }

    /**
     * Unlike save, this neither removes an entry with the same id nor restamps updatedAt, so the
     * song is placed by its own stored timestamp.
     */
    fun addImported(song: HarmonettaSong) {
        songs = (songs + song).sortedByDescending(HarmonettaSong::updatedAt)
        persistSongs()
    }

    /**
     * An unknown id leaves the list unchanged, but the list is still written back.
     */
    fun delete(id: String) {
        songs = songs.filterNot { it.id == id }
        persistSongs()
    }

    fun saveDraft(song: HarmonettaSong) {
        draft = song
        // apply() writes asynchronously; the in-memory draft is updated first so readers see it at
        // once.
        preferences.edit().putString(DRAFT_KEY, encodeSong(song).toString()).apply()
    }

    fun clearDraft() {
        draft = null
        preferences.edit().remove(DRAFT_KEY).apply()
    }

    private fun persistSongs() {
        // The full list is rewritten on every change, in the current newest-first order.
        preferences.edit().putString(
            STORAGE_KEY,
            JSONArray().apply { songs.forEach { put(encodeSong(it)) } }.toString()
        ).apply()
    }

    private fun encodeSong(song: HarmonettaSong): JSONObject {
        return JSONObject().apply {
            put("id", song.id)
            put("name", song.name)
            // For a null key or bass, org.json's put removes the entry, and decodeSong reads the
            // missing field as absent.
            put("key", song.key?.name)
            put("tempoBPM", song.tempoBPM)
            put("timeSignatureNumerator", song.timeSignatureNumerator)
            put("timeSignatureDenominator", song.timeSignatureDenominator)
            put("rhythmPattern", song.rhythmPattern.name)
            put("clickEnabled", song.clickEnabled)
            put("sections", JSONArray().apply {
                song.sections.forEach { section ->
                    put(JSONObject().apply {
                        put("id", section.id)
                        put("name", section.name)
                        put("repeatCount", section.repeatCount)
                        put("isCollapsed", section.isCollapsed)
                        put("sourceSectionId", section.sourceSectionId)
                        put("repeatFromSectionId", section.repeatFromSectionId)
                        put("rangeRepeatCount", section.rangeRepeatCount)
                    })
                }
            })
            put("updatedAt", song.updatedAt)
            put("steps", JSONArray().apply {
                song.steps.forEach { step ->
                    put(JSONObject().apply {
                        put("id", step.id)
                        put("root", step.chord.root.name)
                        put("quality", step.chord.quality.name)
                        put("bass", step.chord.bass?.name)
                        put("shapeId", step.shapeId)
                        put("playbackOctaveOffset", step.playbackOctaveOffset)
                        put("lyric", step.lyric)
                        put("beats", step.beats)
                        put("sectionTitle", step.sectionTitle)
                        put("sectionRepeatCount", step.sectionRepeatCount)
                        put("sectionId", step.sectionId)
                        put("passRule", step.passRule.name)
                    })
                }
            })
        }
    }

    private fun decodeSong(json: JSONObject): HarmonettaSong {
        // Missing arrays are read as empty, giving a song with no steps or sections.
        val stepArray = json.optJSONArray("steps") ?: JSONArray()
        val sectionArray = json.optJSONArray("sections") ?: JSONArray()
        // Out-of-range numbers are clamped, not rejected; for example, a stored tempo of 250 loads
        // as 200, and a missing tempo loads as 100.
        val stored = HarmonettaSong(
            id = json.optString("id").ifBlank { UUID.randomUUID().toString() },
            name = json.optString("name"),
            key = json.optString("key").takeIf { it.isNotBlank() && it != "null" }
                ?.let { runCatching { PitchClass.valueOf(it) }.getOrNull() },
            tempoBPM = json.optInt("tempoBPM", 100).coerceIn(40, 200),
            timeSignatureNumerator = json.optInt("timeSignatureNumerator", 4),
            timeSignatureDenominator = json.optInt("timeSignatureDenominator", 4),
            rhythmPattern = runCatching {
                SongRhythmPattern.valueOf(
                    json.optString("rhythmPattern", SongRhythmPattern.CHANGES.name)
                )
            }.getOrDefault(SongRhythmPattern.CHANGES),
            clickEnabled = json.optBoolean("clickEnabled", true),
            sections = (0 until sectionArray.length()).mapNotNull { index ->
                runCatching {
                    // Each section decodes inside its own runCatching, so one bad entry is dropped
                    // without losing the song.
                    val section = sectionArray.getJSONObject(index)
                    SongSection(
                        id = section.optString("id").ifBlank { UUID.randomUUID().toString() },
                        name = section.optString("name"),
                        repeatCount = section.optInt("repeatCount", 1).coerceIn(1, 8),
                        isCollapsed = section.optBoolean("isCollapsed", false),
                        sourceSectionId = section.optString("sourceSectionId")
                            .takeIf { it.isNotBlank() && it != "null" },
                        repeatFromSectionId = section.optString("repeatFromSectionId")
                            .takeIf { it.isNotBlank() && it != "null" },
                        rangeRepeatCount = section.optInt("rangeRepeatCount", 1).coerceIn(1, 8)
                    )
                }.getOrNull()
            },
            steps = (0 until stepArray.length()).mapNotNull { index ->
            runCatching {
                // root and quality are required and go through valueOf without a fallback, so a
                // step with a missing or unknown chord name, or an unknown bass, is dropped.
                val step = stepArray.getJSONObject(index)
                SongChordStep(
                    id = step.optString("id").ifBlank { UUID.randomUUID().toString() },
                    chord = ChordSelection(
                        root = PitchClass.valueOf(step.getString("root")),
                        quality = ChordQuality.valueOf(step.getString("quality")),
                        bass = step.optString("bass").takeIf { it.isNotBlank() && it != "null" }
                            ?.let { PitchClass.valueOf(it) }
                    ),
                    shapeId = step.optString("shapeId"),
                    playbackOctaveOffset = step.optInt("playbackOctaveOffset", 0)
                        .takeIf { it == 0 || it == 12 || it == -12 } ?: 0,
                    lyric = step.optString("lyric"),
                    beats = step.optInt("beats", 4).coerceIn(1, 16),
                    sectionTitle = step.optString("sectionTitle")
                        .takeIf { it.isNotBlank() && it != "null" },
                    sectionRepeatCount = step.optInt("sectionRepeatCount", 1)
                        .coerceIn(1, 8),
                    sectionId = step.optString("sectionId")
                        .takeIf { it.isNotBlank() && it != "null" },
                    passRule = runCatching {
                        SongPassRule.valueOf(
                            step.optString("passRule", SongPassRule.EVERY_PASS.name)
                        )
                    }.getOrDefault(SongPassRule.EVERY_PASS)
                )
            }.getOrNull()
        },
            updatedAt = json.optLong("updatedAt", System.currentTimeMillis())
        )

        // With no stored sections, sections are rebuilt from the sectionTitle carried on the
        // steps.
        val decodedSong = if (stored.sections.isNotEmpty()) {
            stored
        } else {
            val sections = mutableListOf<SongSection>()
            var lastSectionId: String? = null
            // Steps titled A, untitled, B, untitled give sections A and B, with steps 1–2 in A and
            // 3–4 in B; steps before the first title keep a null sectionId, and migrateSong later
            // moves them into Opening.
            val migratedSteps = stored.steps.map { step ->
                val title = step.sectionTitle?.takeIf { it.isNotBlank() }
                if (title != null) {
                    val section = SongSection(name = title, repeatCount = step.sectionRepeatCount)
                    sections += section
                    lastSectionId = section.id
                }
                step.copy(sectionId = lastSectionId, sectionTitle = null)
            }
            stored.copy(sections = sections, steps = migratedSteps)
        }

        return migrateSong(decodedSong)
    }

    private companion object {
        /**
         * These are the preference keys for the song array, the draft and the one-time sample
         * marker.
         */
        const val STORAGE_KEY = "songs.v1"
        const val DRAFT_KEY = "draft.v1"
        const val SAMPLE_MARKER = "sample_la_vie_en_rose_timing_v2"
    }
}

/** Also the rule of HarmonettaSongCalculator.normalize, which the song editor runs on every edit. */
internal fun migrateSong(song: HarmonettaSong): HarmonettaSong {
    val sections = song.sections.toMutableList()
    val steps = song.steps.toMutableList()
    // Each section linked to a source gets copies of the source's steps with new ids, appended
    // at the end of the list, and the link is then cleared so the copy happens only once.
    sections.indices.forEach { index ->
        val sourceId = sections[index].sourceSectionId
        if (sourceId != null) {
            val source = sections.firstOrNull { it.id == sourceId }
            if (source != null) {
                // Steps are read from the growing list, so a source filled earlier in this
                // loop passes on its copied steps as well.
                steps += steps.filter { it.sectionId == source.id }.map { step ->
                    step.copy(id = UUID.randomUUID().toString(), sectionId = sections[index].id)
                }
            }
            sections[index] = sections[index].copy(sourceSectionId = null)
        }
    }
    // Steps whose sectionId is null or unknown are gathered into a new Opening section placed
    // first. The id set is built before Opening is added, so every unmatched step is moved
    // into it.
    val validIds = sections.map { it.id }.toSet()
    if (steps.any { it.sectionId !in validIds }) {
        val section = SongSection(name = "Opening")
        sections.add(0, section)
        for (index in steps.indices) {
            if (steps[index].sectionId !in validIds) {
                steps[index] = steps[index].copy(sectionId = section.id)
            }
        }
    }
    return song.copy(sections = sections, steps = steps)
}
