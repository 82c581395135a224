/*
 * Immutable key record joining an id, grid row and column, pitch and position.
 */
package com.quareto.harmonettamap

data class HarmonettaKey(
    val id: Int,
    val row: Int,
    val column: Int,
    val pitch: PitchClass,
    val point: Vec2
)
