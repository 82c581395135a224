/*
 * Browsing filters, each carrying the title text displayed for it.
 */
package com.quareto.harmonettamap

enum class BrowserMode(val title: String) {
    BEST("Best"),
    THREE("≤ 3 touches"),
    FOUR("≤ 4"),
    FIVE("≤ 5"),
    ALL("All")
}
