/*
 * A point on the key lattice in layout units: neighbouring keys are 1 apart.
 */
package com.quareto.harmonettamap

data class Vec2(val x: Float, val y: Float)
