/*
 * Starts the app under Robolectric: launches MainActivity, writes what the window shows to
 * target/screen.png, prints the texts on screen and fails if the main screen is not up.
 */
package com.quareto.harmonettamap

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port") // a phone-sized window
class StartApp {
    @Test
    fun start() {
        val app = AppDriver()
        try {
            val png = app.savePng("target/screen.png")
            println("SCREEN -> ${png.absolutePath}")
            println("TEXTS: ${app.allTexts()}")
            assertTrue(app.allTexts().toString(), app.has("Tap a key or shared corner"))
        } finally {
            app.close()
        }
    }
}
