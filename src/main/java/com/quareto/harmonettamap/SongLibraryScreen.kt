/*
 * The song library: lists the store's songs newest first and opens one, a new song or the kept
 * draft in the song editor, which takes the library's place until it closes. Songs can be deleted,
 * imported from a song file (a file that SongExchange refuses shows its message and changes
 * nothing) and shared as a song file through the FileProvider. The back control and system back
 * close the library.
 */
package com.quareto.harmonettamap

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File

/**
 * Holds two remembered values: the song the editor shows, and the message from the last import.
 * Each file pick replaces the message with the new error, or with null after a successful import,
 * so an old error goes away.
 */
@Composable
fun SongLibraryScreen(store: SongLibraryStore, noteStyle: NoteNameStyle, player: TonePlayer, onClose: () -> Unit) {
    val context = LocalContext.current
    // Null shows the list. A new song, the draft or a stored song opens the editor.
    var open by remember { mutableStateOf<HarmonettaSong?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // A file that cannot be read or decoded adds nothing and leaves its message on screen. A decoded
    // song's steps are put into sections by the store's migration rule, as a load would.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Any exception inside the block becomes the message, including a null stream failing
            // the !! check. A decode error stops the import before the store is touched. An
            // exception with no message also leaves null, so nothing is shown.
            message = runCatching {
                // use closes the reader even when readText throws.
                val text = context.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
                store.addImported(HarmonettaSongCalculator.normalize(SongExchange.decode(text)))
            }.exceptionOrNull()?.message
        }
    }
    // While a song is open, the editor replaces the list; its onClose returns here.
    open?.let { song ->
        SongEditorScreen(store = store, initial = song, noteStyle = noteStyle, player = player, onClose = { open = null })
        // Returning early means no list and no BackHandler of this screen are composed while the
        // editor is showing.
        return
    }
    // System back does the same thing as the BACK pill.
    BackHandler(onBack = onClose)
    Column(
        Modifier.fillMaxSize().background(HarmonettaColors.background).safeDrawingPadding().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("SONGS", Modifier.weight(1f), color = HarmonettaColors.brass, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            LibraryPill("BACK", filled = true, onClick = onClose)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A default HarmonettaSong opens in the editor. Nothing is added to the store here.
            LibraryPill("＋  NEW SONG", filled = true) { open = HarmonettaSong() }
            LibraryPill("IMPORT", filled = false) {
                // Along with JSON, the picker also offers text and generic binary types, so song
                // files reported under those types can still be chosen.
                importer.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
            }
        }
        // The import message stays above the list until the next import replaces or clears it.
        message?.let { Text(it, color = HarmonettaColors.copper, fontSize = 13.sp) }
        // The draft row appears only while the store holds a draft. RESUME opens it and DROP
        // clears it without opening it.
        store.draft?.let { draft ->
            Row(
                Modifier.fillMaxWidth().background(HarmonettaColors.elevatedPanel, RoundedCornerShape(14.dp))
                    .border(1.dp, HarmonettaColors.brass.copy(alpha = 0.45f), RoundedCornerShape(14.dp)).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Unsaved draft: ${draft.name.ifBlank { "Untitled" }}", Modifier.weight(1f), color = HarmonettaColors.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                LibraryPill("RESUME", filled = true) { open = draft }
                LibraryPill("DROP", filled = false) { store.clearDraft() }
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by song id. Compose's lazy list needs these keys to be unique, and it
            // keeps a row's identity when another song is deleted.
            items(store.songs, key = { it.id }) { song ->
                Row(
                    Modifier.fillMaxWidth().background(HarmonettaColors.panel, RoundedCornerShape(14.dp))
                        .border(1.dp, HarmonettaColors.hairline, RoundedCornerShape(14.dp)).padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only the name column opens the song. The SHARE and DELETE pills take their
                    // own clicks.
                    Column(Modifier.weight(1f).clickable { open = song }) {
                        Text(song.name.ifBlank { "Untitled" }, color = HarmonettaColors.ivory, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The key part is left out when the song has no key. For example, a
                        // keyless song with one chord at 120 BPM reads "1 chord  ·  120 BPM".
                        Text(
                            listOfNotNull(song.key?.let { "Key ${it.displayName(noteStyle)}" }, "${song.steps.size} ${if (song.steps.size == 1) "chord" else "chords"}", "${song.tempoBPM} BPM").joinToString("  ·  "),
                            color = HarmonettaColors.secondary,
                            fontSize = 12.sp,
                        )
                    }
                    LibraryPill("SHARE", filled = false) { shareSong(context, song) }
                    // Deletes straight away, with no confirmation step.
                    LibraryPill("DELETE", filled = false) { store.delete(song.id) }
                }
            }
        }
    }
}

@Composable
private fun LibraryPill(label: String, filled: Boolean, onClick: () -> Unit) {
    // The click modifier comes before the padding, so the padded area is part of the touch target.
    // Filled pills use brass with background-coloured text; outlined pills use the panel colour
    // with brass text and a 45% brass border.
    Text(
        label,
        Modifier.background(if (filled) HarmonettaColors.brass else HarmonettaColors.panel, RoundedCornerShape(18.dp))
            .border(1.dp, HarmonettaColors.brass.copy(alpha = if (filled) 1f else 0.45f), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (filled) HarmonettaColors.background else HarmonettaColors.brass,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Writes the song file into the cache folder that res/xml/song_share_paths.xml shares, and offers it. */
private fun shareSong(context: Context, song: HarmonettaSong) {
    // A blank name becomes "Song". Any character other than a word character, space or hyphen
    // becomes "_", so "Blues/Rock?" is written as "Blues_Rock_.json". Two songs whose cleaned
    // names match write to the same file. mkdirs creates the folder on first use.
    val file = File(File(context.cacheDir, "shared_songs").apply { mkdirs() }, song.name.ifBlank { "Song" }.replace(Regex("[^\\w -]"), "_") + ".json")
    file.writeText(SongExchange.encode(song))
    // getUriForFile throws if no provider with this authority covers the folder.
    val uri = FileProvider.getUriForFile(context, "com.quareto.harmonettamap.fileprovider", file)
    // The read grant lets the receiving app open the content URI without storage permission.
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/json")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, song.name)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, "Share song"))
}
