/*
 * The lazy list's content type of the row at an index: "section" for a header, "step" for a chord
 * step, so compositions are reused per type.
 */
package com.quareto.harmonettamap

internal class SongEditorRowTypes(
    private val rows: List<SongEditorRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = if (rows[index].stepIndex == null) "section" else "step"
}
