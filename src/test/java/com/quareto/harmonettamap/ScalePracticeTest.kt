/*
 * Scale practice: its jobs driven through MainActivity (open and leave, key and scale, play and
 * sound, tempo), then the rules they rest on: the notes playScale plays, every control stopping
 * playback, and the tempo's steps and bounds.
 */
package com.quareto.harmonettamap

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Screen jobs run the real MainActivity under Robolectric through AppDriver. The rule tests call
 * playScale and the control classes directly with Compose state holders and move time with the
 * main looper.
 */
@RunWith(RobolectricTestRunner::class)
class ScalePracticeTest {
    /** Runs what a test left queued, so that later tests' screens keep updating. */
    @After
    fun drain() = AppDriver.drain()

    /**
     * The practice summary line ends with this suffix after the scale's notes, and tapKeyboard
     * finds the summary by it.
     */
    private val path = "  ·  octave  ·  back down"

    /**
     * Opens scale practice from the main screen and checks that it showed. It then runs the block
     * and closes the app even when an assertion throws, so no activity is left for the next test.
     */
    private fun withPractice(block: AppDriver.() -> Unit) {
        val app = AppDriver()
        try {
            app.click("SCALE")
            app.assertHas("SCALE PRACTICE")
            app.block()
        } finally {
            app.close()
        }
    }

    /**
     * The failure message lists every text on screen, which shows what was there instead.
     */
    private fun AppDriver.assertHas(text: String) = assertTrue("no '$text' in ${allTexts()}", has(text))

    /** The practice screen lies over the main screen, whose controls stay in the tree: use its own. */
    private fun AppDriver.clickTop(text: String) = click(text, clickable(text).size - 1)

    /**
     * The last match is taken, which is the practice screen's node when the main screen underneath
     * holds the same text.
     */
    private fun AppDriver.bounds(text: String) = nodes().last { text in it.texts() }.boundsInRoot

    /** Taps the practice keyboard's key nearest its centre; the canvas lies between the pills. */
    private fun AppDriver.tapKeyboard() {
        val back = bounds("BACK")
        val front = bounds("FRONT")
        val summary = nodes().last { it.texts().any { t -> t.endsWith(path) } }.boundsInRoot
        val density = activity.resources.displayMetrics.density
        // The summary is as wide as the keyboard (give or take its padding); the pills' centres sit
        // 23dp inside the keyboard box, and the canvas 32dp.
        val width = summary.width
        // The pill centres sit 23dp in from the keyboard box and the canvas sits 32dp in, so each
        // side loses 9dp. The canvas height is the pill-to-pill distance less 18dp.
        val height = front.center.y - back.center.y - 18f * density
        val metrics = KeyboardMetrics(width, height, density)
        val middle = Offset(width / 2f, height / 2f)
        // Picks the key whose laid-out point lies nearest the canvas middle, so the tap lands on a
        // key's own point.
        val key = HarmonettaLayout.keys.minBy { (metrics.point(it.point) - middle).getDistance() }
        // Moves from canvas coordinates to window ones. The canvas middle lies at the summary's
        // horizontal centre, halfway between the two pills' centres.
        val at = metrics.point(key.point) - middle + Offset(summary.center.x, (back.center.y + front.center.y) / 2f)
        tap(at.x, at.y)
    }

    /** Drags horizontally across the view at a window pixel. */
    private fun AppDriver.drag(x: Float, y: Float, dx: Float) {
        // Raw MotionEvents go to the first attached root's view. They all share one down time, so
        // they form a single gesture.
        val view = attachedRoots().first().view
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Ten moves of a tenth of dx each, settled one at a time, so the picker sees a gradual
        // drag instead of one jump.
        for (i in 1..10) {
            settle(1)
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0))
        settle()
    }

    /**
     * Taps on the main screen underneath don't get through, Back and the system back both close
     * the screen, and reopening shows PLAY, so leaving stopped the running scale.
     */
    @Test
    fun openAndLeaveStopsPlayback() = withPractice {
        // The main screen's Songs button lies under the practice header's empty right side.
        val songs = nodes().first { "Songs" in it.texts() }.boundsInRoot.center
        // The tap lands on the practice header, so the songs library does not open.
        tap(songs.x, songs.y)
        assertHas("SCALE PRACTICE")
        clickTop("▶  PLAY")
        assertHas("■  STOP")
        click("Back")
        assertFalse(has("SCALE PRACTICE"))
        assertHas("Tap a key or shared corner")
        click("SCALE")
        clickTop("▶  PLAY")
        // The system back goes through the activity's dispatcher, the same path the device button
        // takes.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(has("SCALE PRACTICE"))
        click("SCALE")
        assertHas("▶  PLAY")
    }

    @Test
    fun keyAndScaleChangeTheSummaryAndTheMainRoot() = withPractice {
        assertHas("C  ·  D  ·  E  ·  F  ·  G  ·  A  ·  B$path")
        clickTop("Next key")
        clickTop("Next key")
        assertHas("D  ·  E  ·  F♯  ·  G  ·  A  ·  B  ·  C♯$path")
        // Previous scale from Major reaches Chromatic, and Next scale brings it back to Major.
        clickTop("Previous scale")
        assertHas("Chromatic")
        clickTop("Next scale")
        assertHas("Major")
        // The top SCALE button opens the picker with its Modes group. Choosing Dorian keeps the
        // key, D.
        clickTop("SCALE")
        assertHas("Modes")
        click("Dorian")
        assertHas("D  ·  E  ·  F  ·  G  ·  A  ·  B  ·  C$path")
        // Dragging left by two steps' width moves two scales on, Dorian to Lydian.
        val picker = bounds("Dorian")
        // The 110dp drag is two picker steps, so one step is 55dp wide.
        drag(picker.center.x, picker.center.y, -110f * activity.resources.displayMetrics.density)
        assertHas("D  ·  E  ·  F♯  ·  G♯  ·  A  ·  B  ·  C♯$path")
        click("Back")
        assertHas("D♯")
    }

    /**
     * STOP returns the button to PLAY. Notes + Click shows as Both. A tap on the practice keyboard
     * while playing stops the scale as well.
     */
    @Test
    fun playStopSoundAndKeyTap() = withPractice {
        clickTop("▶  PLAY")
        clickTop("■  STOP")
        assertHas("▶  PLAY")
        click("♪  Notes")
        click("Notes + Click")
        assertHas("♪  Both")
        clickTop("▶  PLAY")
        tapKeyboard()
        assertHas("▶  PLAY")
    }

    /**
     * The dialog opens from 90 BPM while the scale plays, and the first step already stops it. A
     * SetProgress of 300 is held at the 220 maximum.
     */
    @Test
    fun tempoDialogStepsClampsAndStops() = withPractice {
        clickTop("▶  PLAY")
        click("90 BPM")
        assertHas("Tempo")
        click("+")
        assertHas("91 BPM")
        assertHas("▶  PLAY")
        click("−")
        click("−")
        assertHas("89 BPM")
        // The test takes the first node that offers SetProgress as the tempo slider and sets its
        // value through the semantics action.
        nodes().first { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!.invoke(300f)
        settle()
        assertHas("220 BPM")
        click("Done")
        assertFalse(has("Tempo"))
    }

    /**
     * Holds the state that playScale and every control share: the job, the sounding pitch, scale,
     * audio mode and tempo. A run starts from the first scale at 120 BPM. The scope runs on the
     * main dispatcher, so its coroutines move on only as the test idles Robolectric's main looper.
     */
    private class Holders(val player: TonePlayer = TonePlayer()) {
        val scope = CoroutineScope(Dispatchers.Main)
        val job = mutableStateOf<Job?>(null)
        val pitch = mutableStateOf<PitchClass?>(null)
        val scale = mutableStateOf(HarmonettaScale.all.first())
        val mode = mutableStateOf(ScaleAudioMode.BOTH)
        val tempo = mutableFloatStateOf(120f)
        /**
         * Starts a run on these holders. Its job shows in job at once and its current note in
         * pitch.
         */
        fun play(root: PitchClass = PitchClass.C) = playScale(root, scope, player, job, pitch, scale, mode, tempo)
        /**
         * Cancels the scope's coroutines and frees the player; each test calls this from finally.
         */
        fun close() { scope.cancel(); player.release() }
    }

    /**
     * Moves the paused main looper's clock on by ms and runs the tasks that fall due within that
     * time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Major Pentatonic from D gives five notes up, the octave, then five back down: 11 notes of
     * 500 ms each. idle(0) starts the first note and each idle(500) moves to the next. After the
     * eleventh beat both pitch and job are null, so the run ended by itself.
     */
    @Test
    fun playScaleGoesUpTheOctaveAndBackDownOneNoteABeat() {
        val h = Holders()
        try {
            h.scale.value = HarmonettaScale.all.first { it.name == "Major Pentatonic" }
            h.play(PitchClass.D)
            assertTrue(h.job.value != null)
            val heard = mutableListOf<PitchClass?>()
            idle(0)
            repeat(11) { heard += h.pitch.value; idle(500) }
            val p = PitchClass.entries
            // D E F♯ A B, the octave D, then B A F♯ E D; 120 BPM is a note every 500 ms.
            assertEquals(listOf(2, 4, 6, 9, 11, 2, 11, 9, 6, 4, 2).map { p[it] }, heard)
            assertNull(h.pitch.value)
            assertNull(h.job.value)
        } finally {
            h.close()
        }
    }

    /**
     * For each control in turn: start a scale, wait 600 ms so it is into its second note, then
     * call the control. It checks that the same job was cancelled, that job and pitch are cleared
     * and that two more seconds bring no note; i names the failing control in list order.
     */
    @Test
    fun everyControlStopsARunningScale() {
        val h = Holders()
        try {
            // Controls that take an argument are wrapped in lambdas that pass one value, such as
            // the CLICK mode or the second scale.
            val controls = listOf<() -> Unit>(
                TogglePlayback(h.job, PitchClass.C, h.scope, h.player, h.pitch, h.scale, h.mode, h.tempo),
                { AudioModeSelected(h.player, h.job, h.pitch, h.mode, mutableStateOf(true))(ScaleAudioMode.CLICK) },
                { ScalePitchSelected({}, h.player, h.job, h.pitch)(PitchClass.E) },
                { ScaleSelected(h.player, h.job, h.pitch, h.scale)(HarmonettaScale.all[1]) },
                StopPlaybackAction(h.player, h.job, h.pitch),
                IncreaseTempo(h.player, h.job, h.pitch, h.tempo),
                DecreaseTempo(h.player, h.job, h.pitch, h.tempo),
                { TempoSliderChanged(h.player, h.job, h.pitch, h.tempo)(100f) },
                headerDismiss({}, h.player, h.job, h.pitch)
            )
            controls.forEachIndexed { i, stop ->
                h.play()
                idle(600)
                // Keeping the job lets the check after the stop see that it was cancelled, even
                // though the holder is set to null.
                val running = h.job.value!!
                assertTrue("control $i", h.pitch.value != null)
                stop()
                assertTrue("control $i", running.isCancelled)
                assertNull(h.job.value)
                assertNull(h.pitch.value)
                idle(2_000)
                assertNull("control $i played on", h.pitch.value)
            }
        } finally {
            h.close()
        }
    }

    /**
     * 219.5 + 1 would pass 220, so the step ends at 220 and stays there. 41 − 1 reaches the 40
     * floor and stays there. The slider rounds 120.5 to 121.
     */
    @Test
    fun tempoStepsByOneWithin40To220AndTheSliderRounds() {
        val h = Holders()
        try {
            h.tempo.floatValue = 219.5f
            val up = IncreaseTempo(h.player, h.job, h.pitch, h.tempo)
            up(); assertEquals(220f, h.tempo.floatValue)
            up(); assertEquals(220f, h.tempo.floatValue)
            h.tempo.floatValue = 41f
            val down = DecreaseTempo(h.player, h.job, h.pitch, h.tempo)
            down(); assertEquals(40f, h.tempo.floatValue)
            down(); assertEquals(40f, h.tempo.floatValue)
            TempoSliderChanged(h.player, h.job, h.pitch, h.tempo)(120.5f)
            assertEquals(121f, h.tempo.floatValue)
        } finally {
            h.close()
        }
    }
}
