package com.quareto.harmonettamap

import android.os.Looper
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SongEditorProbe {
    @Test
    fun probe() {
        val app = AppDriver()
        try {
            println("TOUCH " + app.activity.window.decorView.requestFocusFromTouch() + " " + app.activity.window.decorView.isInTouchMode)
            app.settle()
            println("MAINTEXTS " + app.allTexts())
            val main = Thread.currentThread()
            Thread {
                try {
                    Thread.sleep(8000)
                    repeat(4) {
                        println("DUMP t=" + android.os.SystemClock.uptimeMillis() + " delay=" + org.robolectric.shadows.ShadowChoreographer.getFrameDelay() + " paused=" + org.robolectric.shadows.ShadowChoreographer.isPaused() + " awaiters=" + runCatching {
                            app.attachedRoots().map { r ->
                                val rec = androidx.compose.ui.platform.findViewTreeCompositionContext(r.view)!!
                                fun f(o: Any, n: String): Any? { var c: Class<*>? = o.javaClass; while (c != null) { try { return c.getDeclaredField(n).apply { isAccessible = true }.get(o) } catch (e: NoSuchFieldException) { c = c.superclass } }; return "nofield:" + n }
                                val clock = f(rec, "broadcastFrameClock")!!
                                val aw = f(clock, "awaiters") as List<*>
                                rec.javaClass.simpleName + " aw=" + aw.map { a -> f(a!!, "onFrame")?.javaClass?.name } + " ci=" + f(rec, "compositionInvalidations") + " si=" + f(rec, "snapshotInvalidations")
                            }
                        } + " focused=" + runCatching { app.nodes().filter { n -> n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Focused) == true }.map { n -> n.config.toString().take(300) } }.toString() + "\n" + main.stackTrace.filter { !it.className.startsWith("java.lang.invoke") && !it.className.startsWith("jdk.") && !it.className.startsWith("org.robolectric") }.take(3).joinToString("\n"))
                        Thread.sleep(1500)
                    }
                    Runtime.getRuntime().halt(3)
                } catch (e: InterruptedException) {}
            }.apply { isDaemon = true; start() }
            val n2 = app.clickable("KEY").first()
            n2.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
            repeat(20) { println("DBG frame2 $it"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
            println("T2 " + app.allTexts())
            app.click("E")
            println("T3 " + app.allTexts())
        } finally { app.close() }
    }
}
