package com.quareto.harmonettamap

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SongEditorProbe {
    @Test
    fun probe() {
        val app = AppDriver()
        try {
            app.click("Songs")
            app.click("＋  NEW SONG")
            println("T1 " + app.allTexts())
            app.nodes().filter { SemanticsActions.SetText in it.config }.forEach { n ->
                with(app) { println("FIELD texts=${n.texts()} edit=${n.config.getOrNull(SemanticsProperties.EditableText)}") }
            }
            app.click("＋  Add Progression ▾")
            println("T2 " + app.allTexts())
            app.click("I–IV–V–I")
            println("T3 " + app.allTexts())
            app.click("D")
            app.click("＋  Add Progression ▾")
            app.click("I–IV–V–I")
            println("T4 " + app.allTexts())
            app.click("Edit ▾")
            println("T5 " + app.allTexts())
        } finally { app.close() }
    }
}
