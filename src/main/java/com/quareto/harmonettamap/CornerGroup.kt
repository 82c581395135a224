package com.quareto.harmonettamap

/** A group of keys meeting at one chord junction. */
data class CornerGroup(
    val id: Int,
    val keyIds: List<Int>,
    val center: Vec2,
    val kind: CornerKind,
    val root: PitchClass
)
