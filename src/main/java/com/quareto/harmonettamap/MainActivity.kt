/*
 * The app's start: draws edge to edge and shows the main Harmonetta screen in a dark Material theme
 * whose primary colour is the app's brass.
 */
package com.quareto.harmonettamap

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme(darkColorScheme(primary = HarmonettaColors.brass)) { HarmonettaScreen() } }
    }
}
