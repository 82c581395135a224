/*
 * Two junction kinds, each carrying a label read out by accessibility services.
 */
package com.quareto.harmonettamap

enum class CornerKind(val accessibilityLabel: String) {
    MAJOR_BASE("Lower junction, major triad"),
    MINOR_RAISED("Raised junction, minor triad")
}
