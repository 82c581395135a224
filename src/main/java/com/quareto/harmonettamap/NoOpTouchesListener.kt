/*
 * Touch listener that accepts key and MIDI note sets and ignores both.
 */
package com.quareto.harmonettamap

private object NoOpTouchesListener : (Set<Int>, Set<Int>) -> Unit {
    override fun invoke(keys: Set<Int>, midiNotes: Set<Int>) = Unit
}
