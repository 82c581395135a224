/*
 * The app's start: draws edge to edge and shows the main Harmonetta screen.
 */
package com.quareto.harmonettamap

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { HarmonettaScreen() }
    }
}
