package com.quareto.harmonettamap

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZzLibraryShot {
    @Test
    fun shot() {
        SongLibraryStore(RuntimeEnvironment.getApplication()).saveDraft(HarmonettaSong(name = "Half done"))
        val app = AppDriver()
        try {
            app.click("Songs")
            app.savePng("target-library/library.png")
        } finally { app.close() }
    }
}
