/*
 * Test helper: runs MainActivity under Robolectric and drives its Compose windows through their
 * semantics (texts, content descriptions, clicks) and raw touches.
 */
package com.quareto.harmonettamap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

class AppDriver {
    private val roots = mutableListOf<ViewRootForTest>()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // An open menu's popup asks for a frame on every frame: paused, frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /**
     * Lets frames pass; each frame advances the main looper's clock by 16 ms. Nothing is drawn here,
     * and Compose measures changed content when it draws, so each frame asks for a layout.
     */
    fun settle(frames: Int = 30) = repeat(frames) {
        attachedRoots().forEach { it.view.requestLayout() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    fun attachedRoots() = roots.filter { it.view.isAttachedToWindow }

    fun nodes(): List<SemanticsNode> =
        attachedRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun allTexts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String) = allTexts().any { it == text }

    /** Nodes that show or describe exactly this text and can be clicked. */
    fun clickable(text: String) = nodes().filter { text in it.texts() && SemanticsActions.OnClick in it.config }

    fun click(text: String, index: Int = 0) {
        val node = clickable(text).getOrNull(index) ?: throw AssertionError("no clickable '$text'; texts=${allTexts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Sends a touch down at a window pixel of the main content, and an up after holdMs. */
    fun tap(x: Float, y: Float, holdMs: Long = 50, view: View = attachedRoots().first().view) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        settle(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    /** Turns the device to landscape, as a configuration change that the activity is sent. */
    fun turnToLandscape() {
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        settle()
    }

    fun savePng(path: String, view: View = activity.window.decorView): File {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return File(path).apply { parentFile?.mkdirs(); outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Destroys the activity, so the screen releases its player, and stops listening for windows. */
    fun close() {
        controller.pause().stop().destroy()
        ViewRootForTest.onViewCreatedCallback = null
        drain()
    }

    companion object {
        /**
         * Runs what a test left queued (a closed screen's frames, a state write's apply notice):
         * Robolectric would drop it, and Compose's dispatchers would wait for it in later tests.
         */
        fun drain() {
            ShadowChoreographer.setPaused(false)
            repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        }
    }
}
