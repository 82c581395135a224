/*
 * The tips offered in the support dialog: each tier's Google Play product id and its title.
 */
package com.quareto.harmonettamap

enum class TipTier(val id: String, val title: String) {
    SMALL("tip_small", "Small tip"),
    MEDIUM("tip_medium", "Medium tip"),
    LARGE("tip_large", "Large tip");

    companion object {
        val all = entries
    }
}
