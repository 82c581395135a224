/*
 * Named scale holding a list of intervals and a group label.
 */
package com.quareto.harmonettamap

data class HarmonettaScale(
    val name: String, val intervals: List<Int>,
    val group: String
)
