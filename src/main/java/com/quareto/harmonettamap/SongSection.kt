/*
 * Immutable song section record; each instance gets a fresh random UUID string id unless one is
 * passed.
 */
package com.quareto.harmonettamap

import java.util.UUID

data class SongSection(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val repeatCount: Int = 1,
    val isCollapsed: Boolean = false,
    val sourceSectionId: String? = null,
    val repeatFromSectionId: String? = null,
    val rangeRepeatCount: Int = 1,
)
