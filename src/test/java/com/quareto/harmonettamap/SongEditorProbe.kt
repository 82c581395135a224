package com.quareto.harmonettamap

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class SongEditorProbe {
    private fun state(tag: String) {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        fun f(n: String) = d.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(d)
        println("PROBE $tag tramp=${f("scheduledTrampolineDispatch")} frame=${f("scheduledFrameDispatch")} q=${(f("toRunTrampolined") as Collection<*>).size} onFrame=${(f("toRunOnFrame") as Collection<*>).size} sameChoreo=${f("choreographer") === android.view.Choreographer.getInstance()}")
    }
    private fun run(tag: String, flow: Int) {
        state("$tag start")
        SongLibraryStore(RuntimeEnvironment.getApplication()).save(HarmonettaSong(id = "tune", name = "Tune"))
        val app = AppDriver()
        try {
            ShadowChoreographer.setPaused(true)
            app.click("Songs")
            println("PROBE $tag library " + app.has("＋  NEW SONG"))
            if (flow >= 1) { app.click("Tune"); println("PROBE $tag editor " + app.has("Save")) }
            if (flow >= 2) {
                val n = app.nodes().first { SemanticsActions.SetText in it.config }
                n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("X")); app.settle()
            }
            if (flow >= 3) { app.click("‹ Back"); app.click("Save Draft") }
            state("$tag before close")
        } finally {
            app.close(); state("$tag after close"); ShadowChoreographer.setPaused(false); app.settle(); state("$tag after drain")
        }
    }
    @Test fun a1() = run("a1", 1)
    @Test fun a2() = run("a2", 2)
    @Test fun a3() = run("a3", 3)
    @Test fun a4() = run("a4", 0)
}
