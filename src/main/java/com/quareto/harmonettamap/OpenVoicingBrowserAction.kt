/*
 * Opens the voicing browser from a callback that holds the voicing list and the browser flag.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

private class OpenVoicingBrowserAction(
    private val voicings: List<HarmonettaVoicing>,
    private val showBrowser: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // With an empty voicing list the call does nothing, so this action never opens the browser
        // without voicings.
        if (voicings.isNotEmpty()) showBrowser.value = true
    }
}
