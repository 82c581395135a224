/*
 * Tests of the song editor: each job driven through MainActivity and the library (identity,
 * sections, steps, playback, compact, leave), then the rules they rest on: the timeline's order,
 * the step and section edits, the drop target found from the bounds, and the strikes and clicks
 * that playback sends for each rhythm pattern.
 */
package com.quareto.harmonettamap

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

// Tall, so that every row of the test songs is laid out (the list composes only what shows).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class SongEditorTest {
    /**
     * The application that Robolectric created, so SongLibraryStore here and the running app use
     * the same context.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Verse plays twice; Chorus keeps SongSection's default repeat count.
     */
    private val verse = SongSection(id = "verse", name = "Verse", repeatCount = 2)
    private val chorus = SongSection(id = "chorus", name = "Chorus")
    /**
     * Builds a step with only a root, which gives major as the voicing tests show, and no shape
     * chosen. It defaults to four beats on every pass; a null section leaves the step loose.
     */
    private fun step(id: String, root: PitchClass, section: SongSection?, beats: Int = 4, rule: SongPassRule = SongPassRule.EVERY_PASS) =
        SongChordStep(id = id, chord = ChordSelection(root), shapeId = "", beats = beats, sectionId = section?.id, passRule = rule)
    /**
     * Two verse steps, C then F, and one chorus step, G. The move and drop tests look for the ids
     * c, f and g.
     */
    private val tune = HarmonettaSong(
        id = "tune", name = "Tune", key = PitchClass.C, tempoBPM = 120, sections = listOf(verse, chorus),
        steps = listOf(step("c", PitchClass.C, verse), step("f", PitchClass.F, verse), step("g", PitchClass.G, chorus)),
    )

    /** Stores song (if any), starts the app and opens it (or a new song) from the library. */
    private fun editor(song: HarmonettaSong? = null, block: AppDriver.() -> Unit) {
        // The song is saved before AppDriver starts, so the library lists it when it opens.
        song?.let { SongLibraryStore(context).save(it) }
        val app = AppDriver()
        try {
            app.click("Songs")
            // A stored song opens by its name; without one, NEW SONG opens an empty editor.
            app.click(song?.name ?: "＋  NEW SONG")
            app.block()
        } finally {
            app.close()
        }
    }

    /**
     * Runs what a test left queued (a closed screen's frames, a state write's apply notice);
     * Robolectric would drop it, and Compose's dispatchers would then wait for it in later tests.
     */
    @After
    fun drain() = AppDriver.drain()

    /**
     * Reads the saved songs back. first throws when no song has that name, and that fails the
     * test.
     */
    private fun stored(name: String) = SongLibraryStore(context).songs.first { it.name == name }

    /**
     * Text fields are the nodes that accept SetText. A label keeps only fields whose texts include
     * it, and null keeps them all.
     */
    private fun AppDriver.fields(label: String?): List<SemanticsNode> = nodes().filter {
        SemanticsActions.SetText in it.config && (label == null || label in it.texts())
    }

    /**
     * The field's current text, or null when the node has no editable text.
     */
    private fun value(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.EditableText)?.text

    private fun AppDriver.sectionNames() = fields("Section name").map { value(it) }

    /**
     * Replaces the whole field text through the semantics action, then settles so the editor takes
     * in the change.
     */
    private fun AppDriver.type(node: SemanticsNode, text: String) {
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** Long-presses at from, drags in small moves to to and lifts. */
    private fun AppDriver.drag(from: Offset, to: Offset) {
        // Every event shares one down time, so Compose reads them as one long-press drag.
        val view = attachedRoots().first().view
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, at: Offset) = view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0))
        send(MotionEvent.ACTION_DOWN, from)
        // The long-press timeout runs on the wall clock.
        repeat(8) { Thread.sleep(100); settle(2) }
        (1..10).forEach { send(MotionEvent.ACTION_MOVE, from + (to - from) * (it / 10f)); settle(2) }
        // Lifting at to ends the drag, and the final settle lets the drop's dialog or move show.
        send(MotionEvent.ACTION_UP, to)
        settle()
    }

    @Test
    fun identityNamesTheSongTransposesItAndAddsProgressions() = editor {
        type(fields("Song name").single(), "My Tune ")
        assertEquals("My Tune ", value(fields("Song name").single()))
        // With no key, a progression opens the key menu instead.
        click("＋  Add Progression ▾"); click("I–IV–V–I")
        assertFalse(has("I–IV–V–I"))
        click("D")
        assertTrue(has("Key D  ▾"))
        click("＋  Add Progression ▾"); click("I–IV–V–I")
        assertEquals(listOf("I–IV–V–I"), sectionNames())
        click("Key D  ▾"); click("E")
        // Turned to landscape, the open editor keeps its unsaved edits.
        turnToLandscape()
        assertEquals("My Tune ", value(fields("Song name").single()))
        click("Save")
        val song = stored("My Tune")
        assertEquals(PitchClass.E, song.key)
        assertEquals(listOf(PitchClass.E, PitchClass.A, PitchClass.B, PitchClass.E), song.steps.map { it.chord.root })
        // Each step of the progression belongs to its one section and carries a shape id, unlike
        // the empty ones step() builds.
        assertTrue(song.steps.all { it.sectionId == song.sections.single().id && it.shapeId.isNotEmpty() })
    }

    @Test
    fun sectionsAreAddedRenamedRepeatedDuplicatedMovedClearedAndDeleted() = editor {
        click("＋  Add First Section")
        type(fields("Section name").single(), "Verse")
        // × 1 is the starting repeat; choosing Play × 3 changes the menu's label.
        click("× 1  ▾"); click("Play × 3")
        assertTrue(has("× 3  ▾"))
        // New sections take the next number. Add Section After Verse makes Section 2, and Add
        // Section Before it puts Section 3 ahead of Verse.
        click("Edit ▾"); click("Add Section After")
        click("Edit ▾", 0); click("Add Section Before")
        assertEquals(listOf("Section 3", "Verse", "Section 2"), sectionNames())
        // Adds one chord to the second section, Verse.
        click("＋ Chord", 1); click("Add")
        // Duplicating Verse copies its chord too, so two sections read 1 chord.
        click("Edit ▾", 1); click("Duplicate Section")
        assertEquals(listOf("Section 3", "Verse", "Verse", "Section 2"), sectionNames())
        assertEquals(2, allTexts().count { it == "1 chord" })
        // Move Down on the first section and Move Up on the third bring both Verse sections to the
        // top.
        click("Edit ▾", 0); click("Move Down")
        assertEquals(listOf("Verse", "Section 3", "Verse", "Section 2"), sectionNames())
        click("Edit ▾", 2); click("Move Up")
        assertEquals(listOf("Verse", "Verse", "Section 3", "Section 2"), sectionNames())
        // Clearing the second section leaves one section with a chord, the first.
        click("Edit ▾", 1); click("Clear Chords")
        assertEquals(1, allTexts().count { it == "1 chord" })
        // Delete asks first, and Cancel keeps all four sections.
        click("Edit ▾", 0); click("Delete Section")
        assertTrue(has("Delete Section?"))
        click("Cancel")
        assertEquals(4, sectionNames().size)
        // Deleting the first section, which holds the remaining chord, takes its chord along with
        // it.
        click("Edit ▾", 0); click("Delete Section"); click("Delete")
        assertEquals(listOf("Verse", "Section 3", "Section 2"), sectionNames())
        assertFalse(has("1 chord"))
    }

    /**
     * The verse gets a C♯ step from the add sheet. The first step card, C, is shaped, raised,
     * timed, given a lyric, duplicated and moved. One step is deleted after a confirm, and the
     * chorus G is dragged onto the verse and copied.
     */
    @Test
    fun stepsAreAddedShapedTimedEditedMovedAndPlacedInOtherSections() = editor(tune) {
        // Next key in the add sheet gives the C♯ seen after Add.
        click("＋ Chord", 0); click("Next key"); click("Add")
        assertTrue(has("C♯"))
        click("›", 0)
        // The first Shape label shows its index over the count, and › moves it to 2.
        assertTrue(allTexts().first { it.startsWith("Shape ") }.startsWith("Shape 2/"))
        click("Browse", 0)
        // Choosing the Best row sets the index back to 1.
        click("Best", 1) // the row tagged Best; the first "Best" is the sheet's filter chip
        assertTrue(allTexts().first { it.startsWith("Shape ") }.startsWith("Shape 1/"))
        click("HIGH", 0)
        click("4 beats  ▾", 0); click("2 beats")
        click("Every pass ▾", 0); click("Last pass only")
        // The lyric field is the first text field that is neither the song name nor a section
        // name.
        type(fields(null).first { "Song name" !in it.texts() && "Section name" !in it.texts() }, "La la")
        click("⋯", 0); click("Duplicate")
        // Duplicate leaves two steps named C.
        assertEquals(2, allTexts().count { it == "C" })
        click("⋯", 0); click("Move Down")
        click("⋯", 2); click("Delete")
        assertTrue(has("Delete Chord?"))
        click("Delete")
        // The last handle is the chorus chord's; dropped on the verse's header it asks to move or copy.
        val handle = nodes().last { "☰" in it.texts() }.boundsInWindow.center
        drag(handle, fields("Section name").first().boundsInWindow.center)
        assertTrue(has("Move or Copy?"))
        click("Copy")
        click("Save")
        val song = stored("Tune")
        val verseSteps = song.steps.filter { it.sectionId == "verse" }
        // The verse ends as F, C, C and the copied G. The chorus still has its G, so the drop
        // copied rather than moved.
        assertEquals(listOf(PitchClass.F, PitchClass.C, PitchClass.C, PitchClass.G), verseSteps.map { it.chord.root })
        assertEquals(listOf(PitchClass.G), song.steps.filter { it.sectionId == "chorus" }.map { it.chord.root })
        val edited = verseSteps[1]
        // The edited C keeps the HIGH choice as playbackOctaveOffset 12, along with its two beats,
        // last-pass rule and lyric.
        assertEquals(listOf(12, 2, SongPassRule.LAST_PASS, "La la"), listOf(edited.playbackOctaveOffset, edited.beats, edited.passRule, edited.lyric))
        // Best picked the first voicing, the easiest in voicing order.
        assertEquals(HarmonettaLayout.voicings(edited.chord).first().id, edited.shapeId)
        // The copy gets a fresh id instead of reusing g.
        assertNotEquals("g", verseSteps[3].id)
    }

    @Test
    fun playbackShowsThePlayingStepAndBeatAndStops() = editor(tune.copy(tempoBPM = 40)) {
        click("▶ Play")
        assertTrue(allTexts().toString(), has("Playing C  ·  beat 1 of 4"))
        // Beats of 1.5 s, waited on the wall clock, not Robolectric's.
        Thread.sleep(1600)
        settle()
        assertTrue(allTexts().any { it.startsWith("Playing C  ·  beat ") } && !has("Playing C  ·  beat 1 of 4"))
        click("■ Stop")
        assertTrue(has("▶ Play") && allTexts().none { it.startsWith("Playing") })
        // ▶ Section on the second section plays the chorus alone, starting at its G.
        click("▶ Section", 1)
        assertTrue(has("Playing G  ·  beat 1 of 4") && has("■ Stop Section"))
        click("■ Stop Section")
        assertTrue(allTexts().none { it.startsWith("Playing") })
    }

    @Test
    fun compactHidesTheHeaderAndStepEditors() = editor(tune) {
        click("Compact")
        assertFalse(has("Song name") || has("4 beats  ▾") || has("＋  Add Section"))
        assertTrue(has("C") && has("Full"))
        click("Full")
        assertTrue(has("Song name") && has("4 beats  ▾"))
    }

    @Test
    fun leavingSavesOrAsksToKeepADraftDiscardOrKeepEditing() = editor(tune) {
        // With nothing changed, Back goes straight to the library without asking.
        click("‹ Back")
        assertTrue(has("＋  NEW SONG"))
        click("Tune")
        type(fields("Song name").single(), "Tune 2")
        // After a rename, Back asks what to do, and Keep Editing stays in the editor.
        click("‹ Back"); click("Keep Editing")
        assertTrue(has("Save"))
        // The system back asks the same question.
        activity.onBackPressedDispatcher.onBackPressed(); settle()
        assertTrue(has("Unsaved Changes"))
        click("Save Draft")
        // Save Draft leaves the stored song as it was and lists the draft under its edited name.
        assertTrue(has("Unsaved draft: Tune 2"))
        click("RESUME")
        type(fields("Song name").single(), "Tune 3")
        // Discard drops both the draft and the Tune 3 edit, so the song still opens as Tune.
        click("‹ Back"); click("Discard")
        assertFalse(has("Unsaved draft: Tune 2") || has("Tune 3"))
        click("Tune")
        type(fields("Song name").single(), "Tune 4")
        click("Save")
        // Saving renames in place: Tune is gone rather than kept beside Tune 4, and the steps are
        // untouched.
        assertTrue(has("Tune 4") && !has("Tune"))
        assertEquals(tune.steps, stored("Tune 4").steps)
    }

    /**
     * Trace: the loose step 4 comes first. A's first pass plays 0 and skips a2, and its second
     * pass plays 0 and 1. B plays 2 on its first two passes and drops it on the third. C plays 3,
     * then the range from A to C runs a second time without the loose step.
     */
    @Test
    fun timelinePlaysRepeatsRangeRepeatsAndPassRules() {
        val a = SongSection(id = "a", name = "A", repeatCount = 2)
        val b = SongSection(id = "b", name = "B", repeatCount = 3)
        val c = SongSection(id = "c", name = "C", repeatFromSectionId = "a", rangeRepeatCount = 2)
        val song = HarmonettaSong(
            sections = listOf(a, b, c),
            steps = listOf(
                step("a1", PitchClass.C, a), step("a2", PitchClass.D, a, rule = SongPassRule.LAST_PASS),
                step("b1", PitchClass.E, b, rule = SongPassRule.EARLIER_PASSES), step("c1", PitchClass.F, c), step("loose", PitchClass.G, null),
            ),
        )
        // Loose steps first; A's second pass adds its last-pass step; B drops its step on the last
        // pass; C sends A to C round once more.
        assertEquals(listOf(4, 0, 0, 1, 2, 2, 3, 0, 0, 1, 2, 2, 3), SongPracticeTimeline.expandedStepIndices(song))
        // Section A on its own plays its two passes, 0 then 0 and 1, without the range repeat.
        assertEquals(listOf(0, 0, 1), SongPracticeTimeline.sectionStepIndices(song, "a"))
        // With B played once, its only pass is also its last, yet the earlier-passes step still
        // plays.
        assertEquals(listOf(2), SongPracticeTimeline.sectionStepIndices(song.copy(sections = listOf(a, b.copy(repeatCount = 1), c)), "b"))
    }

    @Test
    fun stepsAndSectionsMoveCopyAndGo() {
        val state = mutableStateOf(tune)
        // moveStep puts c at the end of the list, in the chorus behind g.
        state.moveStep("c", "chorus")
        assertEquals(listOf("f", "g", "c"), state.value.steps.map { it.id })
        assertEquals("chorus", state.value.steps.last().sectionId)
        // copyStep leaves f, g and c in place and adds a copy of f at the end, in the chorus. Its
        // lowercased root name matches f.
        state.copyStep("f", "chorus")
        assertEquals(listOf("f", "g", "c"), state.value.steps.take(3).map { it.id })
        assertEquals(listOf("f", "chorus"), state.value.steps.last().let { listOf(it.chord.root.name.lowercase(), it.sectionId) })
        // Moving g, at index 1, down by one turns f, g, c into f, c, g.
        MoveChord(1, state, state.value.steps[1]).invoke(1)
        assertEquals(listOf("f", "c", "g"), state.value.steps.take(3).map { it.id })
        // Moving the first step up does nothing, so f stays first.
        MoveChord(0, state, state.value.steps[0]).invoke(-1)
        assertEquals("f", state.value.steps[0].id)

        // The copy goes right after chorus with copies of its three steps: c, g and the copied f.
        DuplicateSection(state, chorus).invoke()
        val copy = state.value.sections[2]
        assertEquals(listOf("verse", "chorus", copy.id), state.value.sections.map { it.id })
        assertEquals(3, state.value.steps.count { it.sectionId == copy.id })
        // Moving the first section up does nothing.
        MoveSection(state, verse).invoke(-1)
        assertEquals("verse", state.value.sections.first().id)
        // moveSection first puts verse after the copy, then puts it back before chorus.
        moveSection(state, "verse", copy.id, after = true)
        assertEquals(listOf("chorus", copy.id, "verse"), state.value.sections.map { it.id })
        moveSection(state, "verse", "chorus", after = false)
        assertEquals(listOf("verse", "chorus", copy.id), state.value.sections.map { it.id })
        // Removing a section removes its steps as well.
        state.removeSection("chorus")
        assertEquals(listOf("verse", copy.id), state.value.sections.map { it.id })
        assertTrue(state.value.steps.none { it.sectionId == "chorus" })
        // Clearing the copy's steps leaves only the verse's f.
        ClearSection(state, copy).invoke()
        assertEquals(listOf("f"), state.value.steps.map { it.id })
    }

    @Test
    fun dropTargetsComeFromTheBounds() {
        val song = mutableStateOf(tune)
        val sectionBounds = mutableStateMapOf("verse" to Rect(0f, 0f, 100f, 50f), "chorus" to Rect(0f, 200f, 100f, 250f))
        val chordBounds = mutableStateMapOf("f" to Rect(0f, 100f, 100f, 150f), "g" to Rect(0f, 240f, 100f, 300f))
        assertEquals("verse", dropSectionAt(sectionBounds, chordBounds, song, Offset(10f, 120f)))
        assertEquals("chorus", dropSectionAt(sectionBounds, chordBounds, song, Offset(10f, 245f)))
        assertNull(dropSectionAt(sectionBounds, chordBounds, song, Offset(10f, 170f)))

        val pending = mutableStateOf<PendingChordPlacement?>(null)
        // Placing f in its own section asks nothing; another section sets a pending placement for
        // the Move or Copy choice.
        requestChordPlacement(song, pending, "f", "verse")
        assertNull(pending.value)
        requestChordPlacement(song, pending, "f", "chorus")
        assertEquals(PendingChordPlacement("f", "chorus"), pending.value)

        // A section dragged below the middle of the header it is over goes after that section.
        val drop = mutableStateOf<String?>(null)
        val dragged = mutableStateOf<String?>("verse")
        // y 240 is over chorus's header (200–250), below its middle at 225, so verse goes after
        // chorus. Both the drop target and the dragged id are then cleared.
        FindDropSection(sectionBounds, drop).invoke(Offset(10f, 240f))
        FinishSectionDrag(verse, sectionBounds, drop, song, dragged).invoke(Offset(10f, 240f))
        assertEquals(listOf("chorus", "verse"), song.value.sections.map { it.id })
        assertNull(drop.value ?: dragged.value)
        // y 5 is above verse's middle at 25, so chorus goes before verse, where it already is, and
        // the order stays the same.
        FindDropSection(sectionBounds, drop).invoke(Offset(10f, 5f))
        FinishSectionDrag(chorus, sectionBounds, drop, song, dragged).invoke(Offset(10f, 5f))
        assertEquals(listOf("chorus", "verse"), song.value.sections.map { it.id })
    }

    @Test
    fun playbackStrikesByRhythmPatternAndClicksWhenTheClickIsOn() {
        val player = TonePlayer()
        // Reads a private field of this player by name through reflection.
        fun field(name: String) = TonePlayer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(player)
        val voices = field("voices") as MutableList<*>
        val clicks = field("clicks") as MutableList<*>
        val scope = CoroutineScope(Dispatchers.Main)
        try {
            // Holding the player's lock keeps its render thread from retiring voices and clicks.
            synchronized(field("lock")!!) {
                listOf(SongRhythmPattern.CHANGES to 1, SongRhythmPattern.EVERY_BEAT to 3, SongRhythmPattern.ONE_AND_THREE to 2).forEach { (pattern, strikes) ->
                    listOf(true, false).forEach { click ->
                        voices.clear(); clicks.clear()
                        // Each case gets a fresh song, so the pattern and the click setting are
                        // the only things that change.
                        val song = mutableStateOf(HarmonettaSong(tempoBPM = 120, rhythmPattern = pattern, clickEnabled = click, sections = listOf(chorus), steps = listOf(step("g", PitchClass.G, chorus, beats = 3))))
                        val playing = mutableStateOf(false)
                        startTransport(scope, player, mutableStateListOf(), mutableStateOf<Job?>(null), playing, mutableStateOf(null), mutableStateOf(null), mutableIntStateOf(0), song, LazyListState(), mutableStateOf(false))
                        assertTrue(playing.value)
                        // Three beats of 500 ms; the end of the run silences the player and clears its clicks.
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
                        assertEquals("$pattern", listOf(strikes, if (click) 3 else 0), listOf(voices.size, clicks.size))
                        // 400 ms more makes 1.6 s, past the 1.5 s run, so playing has turned
                        // false.
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
                        assertFalse(playing.value)
                    }
                }
            }
        } finally {
            player.release()
        }
    }
}
