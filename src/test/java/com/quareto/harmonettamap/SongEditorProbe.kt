package com.quareto.harmonettamap

import android.os.Looper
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
            app.click("Songs")
            println("DBG library")
            val node = app.clickable("＋  NEW SONG").first()
            node.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
            repeat(20) { println("DBG frame $it"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
            println("T1 " + app.allTexts())
            val main = Thread.currentThread()
            Thread {
                try {
                    Thread.sleep(8000)
                    repeat(2) {
                        println("DUMP\n" + main.stackTrace.filter { !it.className.startsWith("java.lang.invoke") && !it.className.startsWith("jdk.") && !it.className.startsWith("org.robolectric") }.take(45).joinToString("\n"))
                        Thread.sleep(1500)
                    }
                    Runtime.getRuntime().halt(3)
                } catch (e: InterruptedException) {}
            }.apply { isDaemon = true; start() }
            val n2 = app.clickable("＋  Add Progression ▾").first()
            n2.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
            repeat(20) { println("DBG frame2 $it"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
            println("T2 " + app.allTexts())
        } finally { app.close() }
    }
}
