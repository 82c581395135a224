/*
 * One shape of a chord on the keyboard: its id (the sorted key ids joined by "-"), its keys, the
 * corner it was seeded from, if any, and the largest distance between two of its keys.
 */
package com.quareto.harmonettamap

data class HarmonettaVoicing(val id: String, val keyIds: List<Int>, val cornerId: Int?, val span: Float)
