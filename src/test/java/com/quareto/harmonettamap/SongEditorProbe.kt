package com.quareto.harmonettamap

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class SongEditorProbe {
    private fun run(paused: Boolean, tag: String) {
        val app = AppDriver()
        try {
            if (paused) ShadowChoreographer.setPaused(true)
            app.click("Songs")
            if (!app.has("＋  NEW SONG")) { repeat(5) { app.settle(); println("PROBE retry $it " + app.has("＋  NEW SONG") + " t=" + android.os.SystemClock.uptimeMillis() + " next=" + ShadowChoreographer.getNextVsyncTime()) } }
            println("PROBE $tag " + app.has("＋  NEW SONG"))
        } catch (e: Throwable) { println("PROBE $tag failed $e".take(200)) } finally { app.close(); app.settle() }
    }
    @Test fun a1() = run(true, "p1")
    @Test fun a2() = run(true, "p2")
    @Test fun a3() = run(false, "u3")
}
