/*
 * A no-argument callback that sets showBrowser to true only when its voicings list is non-empty.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

/** Opens the voicing browser when there are voicings to show. */
internal class OpenBrowserFromVoicingsAction(
    private val voicings: List<HarmonettaVoicing>,
    private val showBrowser: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // An empty list leaves showBrowser as it was; the list reference is fixed at construction.
        if (voicings.isNotEmpty()) showBrowser.value = true
    }
}
