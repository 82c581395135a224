/*
 * Fresh ids and timestamps for songs being edited: a prefix joined to a random UUID, and the wall
 * clock in milliseconds.
 */
package com.quareto.harmonettamap

import java.util.UUID

internal fun haNewId(prefix: String): String = "$prefix-${UUID.randomUUID()}"

internal fun haNow(): Long = System.currentTimeMillis()
