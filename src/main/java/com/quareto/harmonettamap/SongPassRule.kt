/*
 * Decides whether a rule admits zero-based pass out of total; with one pass, EARLIER_PASSES still
 * plays.
 */
package com.quareto.harmonettamap

enum class SongPassRule(val title: String) {
    EVERY_PASS("Every pass"), EARLIER_PASSES("Earlier passes"), LAST_PASS("Last pass only");

    fun includes(pass: Int, total: Int) = when (this) {
        EVERY_PASS -> true
        EARLIER_PASSES -> total == 1 || pass < total - 1
        LAST_PASS -> pass == total - 1
    }
}
