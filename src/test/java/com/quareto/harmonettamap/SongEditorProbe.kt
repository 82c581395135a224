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
            println("PROBE $tag " + app.has("＋  NEW SONG"))
        } catch (e: Throwable) { println("PROBE $tag failed $e".take(200)) } finally { app.close() }
    }
    @Test @Config(qualifiers = "w411dp-h2600dp") fun tallUnpaused() = run(false, "tallUnpaused")
    @Test @Config(qualifiers = "w411dp-h2600dp") fun tallPaused() = run(true, "tallPaused")
    @Test fun plainPaused() = run(true, "plainPaused")
    @Test fun plainUnpaused() = run(false, "plainUnpaused")
}
