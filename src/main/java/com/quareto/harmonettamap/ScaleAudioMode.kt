/*
 * Scale playback modes with long and short labels; BOTH makes both playsNotes and playsClick true.
 */
package com.quareto.harmonettamap

enum class ScaleAudioMode(val title: String, val shortTitle: String) {
    NOTES("Notes", "Notes"),
    CLICK("Click", "Click"),
    BOTH("Notes + Click", "Both");

    val playsNotes: Boolean
        get() = this != CLICK

    val playsClick: Boolean
        get() = this != NOTES
}
