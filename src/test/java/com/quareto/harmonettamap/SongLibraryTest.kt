/*
 * Tests of the song library: each job driven through MainActivity (list, new and open, draft,
 * delete, import, share, back), then the rules they rest on: SongExchange's round trip and
 * refusals, the store's save order and draft, the sample added once, and the migration of stored
 * steps into sections.
 */
package com.quareto.harmonettamap

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The assertions assume each test starts from an empty store that then holds only the sample song;
 * deleteRemovesTheSong, for instance, expects no songs after a single DELETE.
 */
@RunWith(RobolectricTestRunner::class)
class SongLibraryTest {
    /**
     * Each test builds fresh SongLibraryStore instances from this context, so their reads come
     * from what was persisted, not from a store kept in memory.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Tests write the stored list and the sample marker straight into these preferences, so the
     * name must match the file the store reads, or the migration and marker tests would see none
     * of their edits.
     */
    private val preferences get() = context.getSharedPreferences("harmonetta_songs", Context.MODE_PRIVATE)

    /**
     * Compose hands every state write made outside a composition (here: stores built by the tests)
     * to the main looper; a write left queued when the test ends would be dropped with the looper
     * and leave later tests of this class with a screen that no longer updates.
     */
    @After
    fun runQueuedWork() = AppDriver.drain()

    /** Starts the app, opens the library from the header and runs block on it. */
    private fun library(block: AppDriver.() -> Unit) {
        // Starts the app; the finally below closes it even when an assertion fails, so no activity
        // is left open for the next test.
        val app = AppDriver()
        try {
            app.click("Songs")
            app.block()
        } finally {
            app.close()
        }
    }

    /**
     * Passes only if upper is on screen and comes first: texts with "Untitled" at index 3 and "La
     * Vie en Rose" at 5 give 3 in 0 until 5. A missing lower gives indexOf −1 and an empty range,
     * so the check fails.
     */
    private fun AppDriver.assertAbove(upper: String, lower: String) {
        val texts = allTexts()
        assertTrue(texts.toString(), texts.indexOf(upper) in 0 until texts.indexOf(lower))
    }

    @Test
    fun listShowsTheSampleSong() = library {
        assertTrue(allTexts().toString(), has("La Vie en Rose"))
        // The 60 chords match the 60 steps that the share test decodes from the sample's file.
        assertTrue(has("Key C  ·  60 chords  ·  72 BPM"))
    }

    @Test
    fun newAndOpenedSongsSaveToTheTopAndStayAcrossStarts() {
        // A new song saves above the sample, then reopening and saving the sample lifts it back
        // up; the second library block restarts the app to show the order was stored.
        library {
            click("＋  NEW SONG")
            click("Save")
            assertAbove("Untitled", "La Vie en Rose")
            click("La Vie en Rose")
            click("Save")
            assertAbove("La Vie en Rose", "Untitled")
        }
        library { assertAbove("La Vie en Rose", "Untitled") }
    }

    @Test
    fun draftIsOfferedToResumeOrDrop() {
        // The draft is stored before the app starts, so the library offers it on opening.
        SongLibraryStore(context).saveDraft(HarmonettaSong(name = "Half done"))
        library {
            assertTrue(has("Unsaved draft: Half done"))
            click("RESUME")
            click("Save")
            // Saving a resumed draft also clears it, so the banner is gone.
            assertFalse(has("Unsaved draft: Half done"))
            assertAbove("Half done", "La Vie en Rose")
        }
        SongLibraryStore(context).saveDraft(HarmonettaSong(name = "Scratch"))
        library {
            click("DROP")
            assertFalse(has("Unsaved draft: Scratch"))
        }
        // A fresh store reads the persisted state, showing DROP removed the draft from storage,
        // not just from the screen.
        assertNull(SongLibraryStore(context).draft)
    }

    @Test
    fun deleteRemovesTheSong() {
        library {
            // Only the sample exists, so this is the one DELETE button.
            click("DELETE")
            assertFalse(has("La Vie en Rose"))
        }
        assertTrue(SongLibraryStore(context).songs.isEmpty())
    }

    @Test
    @Config(qualifiers = "w411dp-h2600dp") // tall, so that the opened song's chord rows are laid out
    fun importAddsADecodedFileAndShowsWhyAFileIsRefused() {
        // Its steps lack a section id: the editor shows them at once, gathered into an Opening section.
        val steps = listOf(ChordSelection(PitchClass.D, ChordQuality.MINOR), ChordSelection(PitchClass.G, ChordQuality.DOMINANT7))
            .map { SongChordStep(chord = it, shapeId = "") }
        // Encoded with SongExchange itself, so only the import path is under test.
        val good = File(context.cacheDir, "waltz.json").apply { writeText(SongExchange.encode(HarmonettaSong(name = "Imported Waltz", steps = steps))) }
        // Parses as JSON but names a foreign format, so decoding refuses it.
        val bad = File(context.cacheDir, "bad.json").apply { writeText("""{"format":"other","version":1,"song":{}}""") }
        library {
            fun import(file: File) {
                click("IMPORT")
                // IMPORT must request ACTION_OPEN_DOCUMENT; the test answers that request with a
                // file Uri, as if the user had picked the file.
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                // Lets the returned file be read and the screen recompose before checking.
                settle()
            }
            import(good)
            assertTrue(allTexts().toString(), has("Imported Waltz"))
            import(bad)
            assertTrue(has("This is not a supported Harmonetta Map song file."))
            // A refused file leaves the songs already listed in place.
            assertTrue(has("Imported Waltz") && has("La Vie en Rose"))
            click("Imported Waltz")
            assertTrue(allTexts().toString(), has("Dm") && has("G7") && allTexts().any { it.startsWith("1 section  ·  2 chords  ·") })
        }
        // The sample plus the good import: the refused file added nothing.
        assertEquals(2, SongLibraryStore(context).songs.size)
    }

    @Test
    @Suppress("DEPRECATION")
    fun shareSendsTheSongFileThroughTheFileProvider() = library {
        click("SHARE")
        // SHARE starts a chooser that wraps an ACTION_SEND carrying the file's Uri.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.quareto.harmonettamap.fileprovider", uri.authority)
        // The provider's "shared_songs" root is the cache folder of that name.
        assertEquals("/shared_songs/La Vie en Rose.json", uri.path)
        // Appending the Uri path to cacheDir gives cacheDir/shared_songs/La Vie en Rose.json;
        // decoding it yields the sample's 60 steps.
        assertEquals(60, SongExchange.decode(File(context.cacheDir, uri.path!!).readText()).steps.size)
    }

    @Test
    fun backButtonAndSystemBackCloseTheLibrary() = library {
        click("BACK")
        assertTrue(has("Tap a key or shared corner"))
        click("Songs")
        // System back, sent through the activity's dispatcher, must close the library just as the
        // BACK button does.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(has("SONGS"))
        assertTrue(has("Tap a key or shared corner"))
    }

    // --- rules ---

    @Test
    fun exchangeRoundTripKeepsEverythingButIds() {
        // The verse is collapsed and the coda points back to it, so the test can check that the
        // collapse is dropped and the reference is remapped.
        val verse = SongSection(name = "Verse", repeatCount = 3, isCollapsed = true)
        val coda = SongSection(name = "Coda", repeatFromSectionId = verse.id, rangeRepeatCount = 2)
        // One step per quality: a slip in the quality names would collide or misplace one.
        val steps = ChordQuality.entries.mapIndexed { i, quality ->
            val chord = ChordSelection(PitchClass.entries[i % 12], quality, PitchClass.entries[(i + 5) % 12].takeIf { i % 2 == 0 })
            // Steps cycle roots by index, add a bass five entries on for even i, put i < 20 in the
            // verse and the rest in the coda, and use the last voicing so a kept shape differs
            // from the default; step 0's shape is unknown.
            SongChordStep(
                chord = chord,
                shapeId = if (i == 0) "no such shape" else HarmonettaLayout.voicings(chord).lastOrNull()?.id ?: "",
                playbackOctaveOffset = listOf(-12, 0, 12)[i % 3],
                lyric = "word $i",
                beats = i % 16 + 1,
                sectionId = if (i < 20) verse.id else coda.id,
                passRule = SongPassRule.entries[i % 3],
            )
        }
        val song = HarmonettaSong(
            name = "Round", key = PitchClass.E, tempoBPM = 133, timeSignatureNumerator = 3, timeSignatureDenominator = 8,
            rhythmPattern = SongRhythmPattern.ONE_AND_THREE, clickEnabled = false, sections = listOf(verse, coda), steps = steps,
        )
        // Round trip through the exchange text.
        val back = SongExchange.decode(SongExchange.encode(song))
        assertNotEquals(song.id, back.id)
        // With ids, times, sections and steps restored, every remaining song field (name, key,
        // tempo, time signature, rhythm, click) must survive unchanged.
        assertEquals(song, back.copy(id = song.id, updatedAt = song.updatedAt, sections = song.sections, steps = song.steps))
        // Sections get new ids, references follow them, and collapse state is not carried.
        val (newVerse, newCoda) = back.sections
        assertTrue(newVerse.id != verse.id && newCoda.id != coda.id)
        // Apart from the new ids, the verse returns uncollapsed and the coda's repeatFromSectionId
        // now names the new verse.
        assertEquals(listOf(verse.copy(isCollapsed = false), coda.copy(repeatFromSectionId = newVerse.id)), listOf(newVerse.copy(id = verse.id), newCoda.copy(id = coda.id)))
        assertEquals(steps.map { if (it.sectionId == verse.id) newVerse.id else newCoda.id }, back.steps.map { it.sectionId })
        // Strips what the exchange may change, leaving chord, lyric, beats, octave and pass rule
        // to compare.
        fun SongChordStep.plain() = copy(id = "", shapeId = "", sectionId = null)
        assertEquals(steps.map { it.plain() }, back.steps.map { it.plain() })
        // A shape the chord still has is kept; an unknown one gives the top-ranked shape.
        assertEquals(SongShapeRanking.ranked(steps[0].chord, null).firstOrNull()?.id ?: "", back.steps[0].shapeId)
        assertEquals(steps.drop(1).map { it.shapeId }, back.steps.drop(1).map { it.shapeId })
    }

    @Test
    fun exchangeRefusesForeignBrokenOrOversizedFilesAndClampsNumbers() {
        // One section and one D7 step, a minimal valid song that each case below edits.
        val base = HarmonettaSong(
            sections = listOf(SongSection(id = "s", name = "A")),
            steps = listOf(SongChordStep(chord = ChordSelection(PitchClass.D, ChordQuality.DOMINANT7), shapeId = "", sectionId = "s")),
        )
        // Encodes the base song, applies one JSON edit and returns the text to decode.
        fun file(edit: JSONObject.() -> Unit) = JSONObject(SongExchange.encode(base)).apply(edit).toString()
        fun JSONObject.step() = getJSONObject("song").getJSONArray("steps").getJSONObject(0)
        // Gives the refusal's message, or null when decoding succeeds.
        fun refusal(text: String) = runCatching { SongExchange.decode(text) }.exceptionOrNull()?.message
        val foreign = "This is not a supported Harmonetta Map song file."
        assertEquals(foreign, refusal(file { put("format", "com.example.song") }))
        assertEquals(foreign, refusal(file { put("version", 2) }))
        // Two million and one spaces are not JSON at all, so the size message shows the length is
        // checked before parsing.
        assertEquals("Song file is too large.", refusal(" ".repeat(2_000_001)))
        // 101 sections (0..100) draw the same size refusal as an oversized text.
        assertEquals("Song file is too large.", refusal(file {
            getJSONObject("song").put("sections", JSONArray((0..100).map { JSONObject().put("id", "s$it") }))
        }))
        // Raw note values outside 0..11 are refused for both root and bass.
        assertEquals("Invalid note in song file.", refusal(file { step().put("rootRawValue", 12) }))
        assertEquals("Invalid note in song file.", refusal(file { step().put("bassRawValue", -1) }))
        assertEquals("Unsupported chord quality: dominant7", refusal(file { step().put("qualityRawValue", "dominant7") }))

        // Out-of-range values are mended, not refused: blank name becomes "Imported Song", tempo
        // 500 becomes 200, numerator 0 becomes 1, beats 40 become 16, octave 7 becomes 0, an
        // unknown pass rule becomes EVERY_PASS.
        val clamped = SongExchange.decode(file {
            getJSONObject("song").put("name", " ").put("tempoBPM", 500).put("timeSignatureNumerator", 0)
            step().put("beats", 40).put("playbackOctaveOffset", 7).put("passRule", "sometimes")
        })
        assertEquals(listOf<Any>("Imported Song", 200, 1), listOf(clamped.name, clamped.tempoBPM, clamped.timeSignatureNumerator))
        val step = clamped.steps.single()
        assertEquals(listOf<Any>(16, 0, SongPassRule.EVERY_PASS, ChordQuality.DOMINANT7), listOf(step.beats, step.playbackOctaveOffset, step.passRule, step.chord.quality))
    }

    @Test
    fun storeSavesNewestFirstWithoutDuplicatesAndKeepsOneDraft() {
        val store = SongLibraryStore(context)
        val a = HarmonettaSong(name = "A")
        store.saveDraft(HarmonettaSong(name = "Draft", key = PitchClass.G))
        assertEquals(PitchClass.G, SongLibraryStore(context).draft?.key)
        // Spaces the saves apart so each one's time is later than the one before, which the
        // newest-first order relies on.
        SystemClock.sleep(5)
        store.save(a)
        // Saving any song clears the draft, in memory and in storage.
        assertNull(store.draft)
        assertNull(SongLibraryStore(context).draft)
        SystemClock.sleep(5)
        store.save(HarmonettaSong(name = "B"))
        assertEquals(listOf("B", "A", "La Vie en Rose"), store.songs.map { it.name })
        SystemClock.sleep(5)
        // Same id as A, so it replaces A at the top instead of adding a copy, with its name
        // trimmed.
        store.save(a.copy(name = "  A again "))
        assertEquals(listOf("A again", "B", "La Vie en Rose"), store.songs.map { it.name })
        // An import keeps its own time, so an old one goes below the rest.
        store.addImported(HarmonettaSong(name = "Old", updatedAt = 0))
        assertEquals("Old", store.songs.last().name)
        store.delete(a.id)
        assertEquals(listOf("B", "La Vie en Rose", "Old"), store.songs.map { it.name })
        // A fresh store reads back the same list in the same order.
        assertEquals(store.songs, SongLibraryStore(context).songs)
        store.saveDraft(HarmonettaSong(name = "Later"))
        store.clearDraft()
        assertNull(SongLibraryStore(context).draft)
    }

    @Test
    fun sampleIsAddedOnceAndNotTwice() {
        // A fresh store holds only the sample.
        val sample = SongLibraryStore(context).songs.single()
        assertEquals("La Vie en Rose", sample.name)
        assertEquals(72, sample.tempoBPM)
        // 236 beats in all check the sample's timing, not just its step count.
        assertEquals(236, sample.steps.sumOf { it.beats })
        assertTrue(sample.steps.all { it.lyric.isEmpty() && it.sectionId in sample.sections.map(SongSection::id) })
        assertEquals(ChordSelection(PitchClass.D, ChordQuality.MINOR7), sample.steps.first().chord)
        // Deleted, it stays deleted.
        SongLibraryStore(context).delete(sample.id)
        assertTrue(SongLibraryStore(context).songs.isEmpty())
        // Without the marker it comes back, but a copy already present keeps it from coming twice.
        fun forgetMarker() = preferences.edit().remove("sample_la_vie_en_rose_timing_v2").commit()
        forgetMarker()
        // After the deletion the sample returns once; on the second check the copy already present
        // stops a duplicate.
        assertEquals(1, SongLibraryStore(context).songs.size)
        forgetMarker()
        assertEquals(1, SongLibraryStore(context).songs.size)
    }

    @Test
    fun storedStepsMigrateIntoSections() {
        // Legacy steps name roots as letters and carry section titles; "H" is not a known root.
        val stored = """[
            {"id":"old","name":"Old","tempoBPM":250,"steps":[
              {"root":"C","quality":"MAJOR"},
              {"root":"F","quality":"MAJOR","sectionTitle":"Verse","sectionRepeatCount":2},
              {"root":"G","quality":"DOMINANT7"},
              {"root":"A","quality":"MINOR","sectionTitle":"Chorus"},
              {"root":"H","quality":"MAJOR"}]},
            {"id":"linked","name":"Linked","sections":[{"id":"s1","name":"One"},{"id":"s2","name":"Two","sourceSectionId":"s1"}],
             "steps":[{"root":"D","quality":"MINOR","sectionId":"s1"},{"root":"E","quality":"MINOR","sectionId":"gone"}]}]"""
        // Setting the marker keeps the sample out, so the list holds just these two songs.
        preferences.edit().putString("songs.v1", stored).putBoolean("sample_la_vie_en_rose_timing_v2", true).commit()
        val songs = SongLibraryStore(context).songs.associateBy { it.name }
        // Pairs each step's root with its section's name; single also fails if a step's section is
        // missing or matched twice.
        fun HarmonettaSong.layout() = steps.map { step -> step.chord.root to sections.single { it.id == step.sectionId }.name }

        // Titles on the steps become sections; steps before the first title go to Opening; a
        // step with an unknown root is dropped.
        val old = songs.getValue("Old")
        // 250 BPM is clamped to 200.
        assertEquals(200, old.tempoBPM)
        assertEquals(listOf("Opening", "Verse", "Chorus"), old.sections.map { it.name })
        assertEquals(2, old.sections[1].repeatCount)
        // G follows F into Verse; the H step is gone.
        assertEquals(listOf(PitchClass.C to "Opening", PitchClass.F to "Verse", PitchClass.G to "Verse", PitchClass.A to "Chorus"), old.layout())
        assertTrue(old.steps.all { it.sectionTitle == null })

        // A linked section gets copies of its source's steps once; an unknown section goes to Opening.
        val linked = songs.getValue("Linked")
        // The step pointing to "gone" needs an Opening section, placed first.
        assertEquals(listOf("Opening", "One", "Two"), linked.sections.map { it.name })
        assertTrue(linked.sections.all { it.sourceSectionId == null })
        // The copy of the D step for Two is appended after the others.
        assertEquals(listOf(PitchClass.D to "One", PitchClass.E to "Opening", PitchClass.D to "Two"), linked.layout())
        // The copied step gets its own id, so all three ids differ.
        assertEquals(3, linked.steps.map { it.id }.distinct().size)
    }
}
