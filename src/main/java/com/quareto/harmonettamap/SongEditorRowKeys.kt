/*
 * The lazy list's key lookup: the key of the row at an index.
 */
package com.quareto.harmonettamap

internal class SongEditorRowKeys(
    private val key: (SongEditorRow) -> Any,
    private val rows: List<SongEditorRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(rows[index])
}
