/*
 * The main screen's jobs, driven through MainActivity as a user would: chord choice, shapes, taps
 * on the map, note-name styles, free play and the layouts.
 */
package com.quareto.harmonettamap

import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import kotlin.math.roundToInt

/**
 * Each test starts its own activity at a fixed 411×891dp portrait size, so screen positions
 * computed from the layout match from run to run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port")
class MainScreenTest {
    /** Work left queued on the main looper at the end would be dropped, and later tests' screens would stop updating. */
    @After
    fun runQueuedWork() = AppDriver.drain()

    /**
     * The finally block closes the activity even when an assertion fails, so the window callback
     * never carries over to the next test.
     */
    private fun withApp(block: AppDriver.() -> Unit) {
        val app = AppDriver()
        try { app.block() } finally { app.close() }
    }

    /**
     * Each text must equal some node's text or description exactly. A failure message lists every
     * text on screen.
     */
    private fun AppDriver.check(vararg texts: String) = texts.forEach { assertTrue("$it in ${allTexts()}", has(it)) }

    /**
     * With exact set, the node's only text must be this one. This picks a label like "C" out from
     * nodes that show it next to other text.
     */
    private fun AppDriver.openMenu(text: String, exact: Boolean = false) {
        nodes().first { (if (exact) it.texts() == listOf(text) else text in it.texts()) && SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** The keyboard canvas in the window: its box holds the BACK pill, and the canvas sits 32dp in from its top and bottom. */
    private fun AppDriver.keyboard(): Pair<Offset, KeyboardMetrics> {
        // The BACK pill's third ancestor is taken as the keyboard box, so this depends on how
        // deeply the pill is nested.
        val box = nodes().first { "BACK" in it.texts() }.layoutInfo.parentInfo!!.parentInfo!!.parentInfo!!.coordinates
        val density = activity.resources.displayMetrics.density
        // The inset is rounded to whole pixels: at density 2.625, 32dp gives 84px.
        val inset = (32 * density).roundToInt().toFloat()
        return box.positionInRoot() + Offset(0f, inset) to KeyboardMetrics(box.size.width.toFloat(), box.size.height - 2 * inset, density)
    }

    private fun AppDriver.at(p: Vec2): Offset = keyboard().let { (origin, metrics) -> origin + metrics.point(p) }

    /**
     * Sends a single event, so a touch can stay down across other clicks.
     */
    private fun AppDriver.touch(action: Int, at: Offset) {
        val now = SystemClock.uptimeMillis()
        attachedRoots().first().view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.x, at.y, 0))
        settle()
    }


    private fun AppDriver.tap(p: Offset) = tap(p.x, p.y)

    /**
     * Throws if the layout has no corner of this root and kind.
     */
    private fun corner(root: PitchClass, kind: CornerKind) = HarmonettaLayout.corners.first { it.root == root && it.kind == kind }

    @Test
    fun choosingAChordByKeyChordAndBassPickers() = withApp {
        // The expected pitch line comes from the same layout code, so this checks that the key
        // moved to B and that the screen shows B's first shape.
        click("Previous key")
        val b = HarmonettaLayout.voicings(ChordSelection(PitchClass.B)).first()
        check(HarmonettaLayout.pitchesFor(b).joinToString("  ·  ") { it.displayName(NoteNameStyle.ENGLISH, true) })
        openMenu("KEY"); click("E")
        openMenu("CHORD"); click("Minor seventh")
        check("Em7")
        openMenu("BASS"); click("G")
        check("E7/G")
        openMenu("BASS"); click("None")
        check("E")
        click("Play selected shape")
        // Replaying keeps the chord and its status line.
        assertTrue(listOf("KEY", "E") in allTexts().windowed(2))
        check("E  ·  G♯/A♭  ·  B")
        // Keeping the same instance shows the activity handled the rotation itself instead of
        // being recreated, and the chord stayed.
        val started = activity
        turnToLandscape()
        assertTrue(activity === started && activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        check("E  ·  G♯/A♭  ·  B")
    }

    @Test
    fun shapesStepBothWaysWithWrapAndTheBrowserPicks() = withApp {
        openMenu("CHORD"); click("Diminished seventh")
        val voicings = HarmonettaLayout.voicings(ChordSelection(PitchClass.C, ChordQuality.DIMINISHED7))
        fun summary(v: HarmonettaVoicing) = "${HarmonettaLayout.locationLabel(v)}  ·  4 touches  ·  4 notes"
        // The first and last shapes must differ, or the wrap checks below would prove nothing.
        assertTrue(summary(voicings.first()) != summary(voicings.last()))
        click("Previous shape")
        check(summary(voicings.last()))
        click("Next shape")
        check(summary(voicings.first()))
        click("  Browse ${voicings.size} shapes")
        check("CHOOSE A SHAPE")
        // Every diminished-seventh shape here takes 4 touches, so a limit of 3 leaves none.
        click("≤ 3 touches")
        check("No shapes fit this touch limit")
        click("Show all shapes")
        click("C · D♯/E♭ · F♯/G♭ · A")
        check("Selected ${HarmonettaLayout.locationLabel(voicings.first())} shape")
        assertFalse(has("CHOOSE A SHAPE"))
    }

    @Test
    fun tappingAKeyNamesItAndAJunctionMovesTheChord() = withApp {
        tap(at(HarmonettaLayout.keys.first { it.row == 2 && it.pitch == PitchClass.E }.point))
        check("E")
        assertFalse(has("Tap a key or shared corner"))
        tap(at(corner(PitchClass.G, CornerKind.MAJOR_BASE).center))
        check("Moved to G  ·  nearest shape", "G")
    }

    @Test
    fun noteNameStylesAreSavedReadBackAndABadValueFallsBack() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("harmonetta_note_names", Context.MODE_PRIVATE)
        withApp {
            // Both note-name menus contain this entry. Index 0 sets the display style and index 1
            // the keyboard style, as the saved preferences confirm.
            openMenu("C", exact = true); click("Solfège (Do Re Mi)", 0)
            check("Do/C")
            openMenu("Do/C", exact = true); click("Solfège (Do Re Mi)", 1)
            check("Do")
            assertEquals("SOLFEGE" to "SOLFEGE", prefs.getString("display", null) to prefs.getString("keyboard", null))
        }
        // commit writes synchronously. The next launch must fall back and show "C/Do" for the
        // unknown value.
        prefs.edit().putString("display", "KLINGON").commit()
        withApp { check("C/Do") }
    }

    @Test
    fun freePlayEntersNamesHeldChordsCollapsesExpandsAndLeaves() = withApp {
        click("✋  FREE PLAY")
        check("COLLAPSE", "Hold a chord on the keyboard")
        val g = at(corner(PitchClass.G, CornerKind.MAJOR_BASE).center)
        touch(MotionEvent.ACTION_DOWN, g)
        check("G")
        click("HIGH")
        check("G")
        touch(MotionEvent.ACTION_UP, g)
        check("Hold a chord on the keyboard")
        click("COLLAPSE")
        check("⛶  EXPAND", "✓  DONE")
        val d = at(corner(PitchClass.D, CornerKind.MINOR_RAISED).center)
        touch(MotionEvent.ACTION_DOWN, d)
        check("Dm")
        touch(MotionEvent.ACTION_UP, d)
        click("⛶  EXPAND")
        check("COLLAPSE")
        click("DONE")
        check("✋  FREE PLAY", "Tap a key or shared corner")
    }

    @Test
    fun portraitAndLandscapeRailsCompose() {
        // Each size is paired with the text its layout is expected to show. Shorter landscape
        // heights expect shorter header text.
        listOf(
            "w320dp-h470dp-port" to "Tap a key or shared corner",
            "w1280dp-h760dp-land" to "Tap a key or shared corner",
            "w800dp-h400dp-land" to "Tap a key or shared corner",
            "w800dp-h300dp-land" to "HARMONETTA MAP",
            "w800dp-h220dp-land" to "↑ BACK AWAY   ·   ↓ FRONT PLAYER",
            "w800dp-h170dp-land" to "HARMONETTA",
        ).forEach { (qualifiers, marker) ->
            RuntimeEnvironment.setQualifiers(qualifiers)
            // Every layout must still offer shape stepping and playback.
            withApp { check(marker, "Next shape", "Play selected shape") }
        }
    }
}
