/*
 * Sets the new-section id back to null whenever it is invoked.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState

internal class ClearNewSectionId(private val newSectionIdState: MutableState<String?>) :
    () -> Unit by { newSectionIdState.value = null }
