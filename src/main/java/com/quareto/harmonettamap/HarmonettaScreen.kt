/*
 * Builds the app's main Compose screen and holds all of its state as remembered values, with
 * note-name styles loaded from and saved to SharedPreferences. Every handler receives the state
 * holders it needs and changes them through the read/write helpers and the play, shape and
 * free-play functions, so recomposition redraws the screen from the new values. The song library
 * and the expanded free-play view replace the whole screen through early returns. Otherwise a
 * BoxWithConstraints picks a side-rail landscape layout or a stacked portrait column. The voicing
 * browser, scale practice and support dialog are composed last, over that layout.
 */
package com.quareto.harmonettamap

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pentagon
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.enums.EnumEntries
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Main screen: remembered state and note-name preferences, the song library,
// free play, voicing browser, scale practice and support overlays, and the
// keyboard layout for portrait and landscape screens.
@Composable
fun HarmonettaScreen() {
    val context = LocalContext.current
    // The preferences file is looked up again only when the Context changes; both style keys below
    // live in it.
    val notePreferences = remember(context) { context.getSharedPreferences("harmonetta_note_names", Context.MODE_PRIVATE) }
    // valueOf throws on a stored name that is not a NoteNameStyle constant, and runCatching turns
    // that into ENGLISH, so a bad or stale preference never crashes the screen. The value is read
    // once, when this state is first remembered.
    val noteStyle = remember {
        mutableStateOf(runCatching {
            NoteNameStyle.valueOf(notePreferences.getString("display", "ENGLISH") ?: "ENGLISH")
        }.getOrDefault(NoteNameStyle.ENGLISH))
    }
    // Uses the same fallback as the display style but a separate "keyboard" key, so labels on the
    // keys can differ from the names shown in text.
    val keyboardNoteStyle = remember {
        mutableStateOf(runCatching {
            NoteNameStyle.valueOf(notePreferences.getString("keyboard", "ENGLISH") ?: "ENGLISH")
        }.getOrDefault(NoteNameStyle.ENGLISH))
    }
    // Updates the in-memory state first so the UI changes at once, then saves asynchronously with
    // apply(); the next launch reads this value back in the remember above.
    val setDisplayStyle: (NoteNameStyle) -> Unit = { style ->
        noteStyle.value = style
        notePreferences.edit().putString("display", style.name).apply()
    }
    val setKeyboardStyle: (NoteNameStyle) -> Unit = { style ->
        keyboardNoteStyle.value = style
        notePreferences.edit().putString("keyboard", style.name).apply()
    }
    // A chord change resets voicingIndex to 0 in every handler below, because an index into the
    // old chord's voicing list means nothing for the new one.
    val chord = remember { mutableStateOf(ChordSelection()) }
    val voicingIndex = remember { mutableStateOf(0) }
    val playingKey = remember { mutableStateOf<Int?>(null) }
    val freePlayMode = remember { mutableStateOf(false) }
    val freePlayKeys = remember { mutableStateOf(setOf<Int>()) }
    val freePlayBaseMidis = remember { mutableStateOf(setOf<Int>()) }
    // Free play starts with an offset of 12; setFreePlayPitch changes it and FreePlayControls and
    // the expanded view show it.
    val freePlayOctaveOffset = remember { mutableStateOf(12) }
    val freePlayExpanded = remember { mutableStateOf(false) }
    // This same prompt is written back whenever free play is exited, so it is the resting text of
    // the label.
    val lastPlayedLabel = remember { mutableStateOf("Tap a key or shared corner") }
    val showBrowser = remember { mutableStateOf(false) }
    val showScalePlayer = remember { mutableStateOf(false) }
    val showSupport = remember { mutableStateOf(false) }
    val showSongs = remember { mutableStateOf(false) }
    // One TonePlayer is shared by the keyboard, song library, scale practice and free play for the
    // whole lifetime of this composition.
    val player = remember { TonePlayer() }
    val songStore = remember(context) { SongLibraryStore(context) }
    val scope = rememberCoroutineScope()
    // Holds the Job that playKey is given with scope, so the state outlives a single tap handler.
    val highlightJob = remember { mutableStateOf<Job?>(null) }
    val currentChord = readChord(chord)
    // Keyed on the chord value, so the voicing list is recomputed only when the selected chord
    // actually changes, not on every recomposition.
    val voicings = remember(currentChord) { HarmonettaLayout.voicings(currentChord) }
    // Clamps a stored index that no longer fits, e.g. index 5 with 3 voicings gives 2. With no
    // voicings, lastIndex is -1, maxOf makes the range 0..0, and index is 0.
    val index = readVoicingIndex(voicingIndex).coerceIn(0, maxOf(0, voicings.lastIndex))
    // getOrNull makes selected null when the list is empty, and every consumer below must accept a
    // null voicing.
    val selected = voicings.getOrNull(index)
    // Registered before the early returns so the player is released whichever branch is showing
    // when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { player.release() }
    }
    // The library takes over the screen: returning here skips the main layout and all overlays
    // until onClose clears the flag.
    if (readShowSongs(showSongs)) {
        SongLibraryScreen(
            store = songStore,
            noteStyle = readNoteStyle(noteStyle),
            player = player,
            onClose = { writeShowSongs(showSongs, false) }
        )
        return
    }
    // The expanded view also replaces the screen. Its onCollapse empties the touches and collapses
    // it but keeps free-play mode on. onDone also turns the mode off and restores the resting label.
    if (readFreePlayExpanded(freePlayExpanded)) {
        ExpandedFreePlayScreen(
            chord = readChord(chord),
            keyboardNoteStyle = readKeyboardNoteStyle(keyboardNoteStyle),
            recognizedChord = FreePlayChordRecognition.nameFor(readFreePlayBaseMidis(freePlayBaseMidis), readNoteStyle(noteStyle)),
            heldKeyIds = readFreePlayKeyIds(freePlayKeys),
            octaveOffset = readFreePlayOctaveOffset(freePlayOctaveOffset),
            onTouchesChanged = { ids, midis -> updateFreePlayTouches(player, freePlayMode, freePlayKeys, freePlayBaseMidis, freePlayOctaveOffset, lastPlayedLabel, ids, midis) },
            onPitchChange = { setFreePlayPitch(player, freePlayOctaveOffset, freePlayBaseMidis, it) },
            onCollapse = {
                clearFreePlayTouches(player, freePlayKeys, freePlayBaseMidis)
                writeFreePlayExpanded(freePlayExpanded, false)
            },
            onDone = {
                clearFreePlayTouches(player, freePlayKeys, freePlayBaseMidis)
                writeFreePlayExpanded(freePlayExpanded, false)
                writeFreePlayMode(freePlayMode, false)
                writeLastPlayedLabel(lastPlayedLabel, "Tap a key or shared corner")
            }
        )
        return
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(HarmonettaColors.background)
            .safeDrawingPadding()
    ) {
        // Height below 700dp tightens padding and spacing in both layouts, e.g. 10dp instead of
        // 14dp horizontal padding.
        val compactHeight = maxHeight < 700.dp
        val landscape = maxWidth > maxHeight
        // The side rail is 38% of the width, kept within 310–360dp: 900dp wide gives 342dp, 700dp
        // gives 266dp raised to 310dp, and 1000dp gives 380dp cut to 360dp.
        val landscapeRail = (maxWidth * 0.38f).coerceIn(310.dp, 360.dp)
        val horizontalPadding = if (compactHeight) 10.dp else 14.dp
        val verticalSpacing = if (compactHeight) 7.dp else 10.dp
        val screenContentModifier = Modifier
            .fillMaxSize()
            .padding(horizontal = horizontalPadding, vertical = if (compactHeight) 5.dp else 8.dp)
        if (landscape) {
            // These three thresholds pick the rail's arrangement. Height 300dp is short and
            // stacked, 200dp is short only, and 150dp is short and ultraShort, which never counts
            // as stacked because 260dp is the lower bound.
            val shortHeight = maxHeight < 360.dp
            val ultraShort = maxHeight < 180.dp
            val stackedLandscape = maxHeight >= 260.dp && maxHeight < 700.dp
            Row(screenContentModifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The rail scrolls only when ultraShort, so its controls stay reachable on very
                // low screens. Its spacing is 12dp when stacked, 3dp when short and 7dp otherwise.
                Column(
                    Modifier
                        .width(landscapeRail)
                        .fillMaxHeight()
                        .then(if (ultraShort) Modifier.verticalScroll(rememberScrollState()) else Modifier),
                    verticalArrangement = Arrangement.spacedBy(if (stackedLandscape) 12.dp else if (shortHeight) 3.dp else 7.dp),
                    horizontalAlignment = Alignment.Start
                ) {
            // Root, quality and bass changes all write the new chord, reset the index and play the
            // first voicing of the re-read chord. If that chord has no voicings, the return@ label
            // leaves the handler without playing. Choosing a quality drops any bass. Setting a
            // bass forces DOMINANT7, and clearing it restores MAJOR. The play button replays the
            // chord through PlayChordAction.
            MainTopControls(
                noteStyle = readNoteStyle(noteStyle),
                keyboardNoteStyle = readKeyboardNoteStyle(keyboardNoteStyle),
                chord = readChord(chord),
                selectedShape = selected,
                onDisplayStyle = setDisplayStyle,
                onKeyboardStyle = setKeyboardStyle,
                onSongs = { writeShowSongs(showSongs, true) },
                onScale = { writeShowScalePlayer(showScalePlayer, true) },
                onSupport = { writeShowSupport(showSupport, true) },
                onRoot = { root ->
                    writeChord(chord, readChord(chord).copy(root = root))
                    writeVoicingIndex(voicingIndex, 0)
                    playVoicing(player, chord, noteStyle, lastPlayedLabel, HarmonettaLayout.voicings(readChord(chord)).firstOrNull() ?: return@MainTopControls)
                },
                onQuality = {
                    writeChord(chord, readChord(chord).copy(quality = it, bass = null))
                    writeVoicingIndex(voicingIndex, 0)
                    playVoicing(player, chord, noteStyle, lastPlayedLabel, HarmonettaLayout.voicings(readChord(chord)).firstOrNull() ?: return@MainTopControls)
                },
                onBass = {
                    writeChord(chord, readChord(chord).copy(bass = it, quality = if (it == null) ChordQuality.MAJOR else ChordQuality.DOMINANT7))
                    writeVoicingIndex(voicingIndex, 0)
                    playVoicing(player, chord, noteStyle, lastPlayedLabel, HarmonettaLayout.voicings(readChord(chord)).firstOrNull() ?: return@MainTopControls)
                },
                onPlay = PlayChordAction(player, chord),
                compactLandscape = shortHeight,
                stackedLandscape = stackedLandscape,
                modifier = if (stackedLandscape) Modifier.weight(1f) else Modifier
            )
            // The spacer pushes the navigator to the bottom of the rail. It is skipped when the
            // rail scrolls, and when stacked, because then the top controls take the leftover
            // height instead.
            if (!ultraShort && !stackedLandscape) {
                Spacer(Modifier.weight(1f))
            }
            // In free play EXPAND empties the touches and opens the expanded view; the keyboard's
            // FREE PLAY / DONE pill is what leaves the mode.
            if (readFreePlayMode(freePlayMode)) {
                FreePlayControls(
                    octaveOffset = readFreePlayOctaveOffset(freePlayOctaveOffset),
                    recognizedChord = FreePlayChordRecognition.nameFor(readFreePlayBaseMidis(freePlayBaseMidis), readNoteStyle(noteStyle)),
                    onPitchChange = { setFreePlayPitch(player, freePlayOctaveOffset, freePlayBaseMidis, it) },
                    onExpand = ClearFreePlayAction(player, freePlayKeys, freePlayBaseMidis, freePlayExpanded)
                )
            } else if (shortHeight) {
                // Short landscape heights get the compact navigator, which has no active-label
                // slot. Browsing opens only when there is at least one voicing to browse.
                CompactLandscapeNavigator(
                    chord = readChord(chord),
                    voicing = selected,
                    count = voicings.size,
                    noteStyle = readNoteStyle(noteStyle),
                    onPrevious = { previousShape(voicings, voicingIndex, player, chord, noteStyle, lastPlayedLabel) },
                    onNext = NextVoicingShapeAction(voicings, voicingIndex, player, chord, noteStyle, lastPlayedLabel),
                    onBrowse = { if (voicings.isNotEmpty()) writeShowBrowser(showBrowser, true) }
                )
            } else {
                VoicingNavigator(
                    chord = readChord(chord),
                    voicing = selected,
                    count = voicings.size,
                    noteStyle = readNoteStyle(noteStyle),
                    lastPlayed = readLastPlayedLabel(lastPlayedLabel),
                    compact = true,
                    onPrevious = { previousShape(voicings, voicingIndex, player, chord, noteStyle, lastPlayedLabel) },
                    onNext = NextVoicingShapeAction(voicings, voicingIndex, player, chord, noteStyle, lastPlayedLabel),
                    onBrowse = { if (voicings.isNotEmpty()) writeShowBrowser(showBrowser, true) }
                )
            }
                }
                // In free play selectedShape is null, so the chosen shape is not highlighted while
                // touches are being played. The pill toggles free play through FreePlayToggleAction,
                // which resets the touches, the pressed key and the label.
                MainKeyboard(
                    chord = readChord(chord),
                    selectedShape = if (readFreePlayMode(freePlayMode)) null else selected,
                    playingKeyId = readPlayingKeyId(playingKey),
                    noteStyle = readKeyboardNoteStyle(keyboardNoteStyle),
                    onKeyTap = { key -> playKey(
                        player, scope, highlightJob, playingKey, noteStyle, lastPlayedLabel,
                        key
                    ) },
                    onCornerTap = CornerSelection(chord, voicingIndex, noteStyle, player, lastPlayedLabel),
                    freePlayMode = readFreePlayMode(freePlayMode),
                    freePlayKeyIds = readFreePlayKeyIds(freePlayKeys),
                    onFreePlayTouchesChanged = { ids, midis ->
                        updateFreePlayTouches(player, freePlayMode, freePlayKeys, freePlayBaseMidis, freePlayOctaveOffset, lastPlayedLabel, ids, midis) },
                    onToggleFreePlay = FreePlayToggleAction(player, freePlayMode, freePlayKeys, freePlayBaseMidis, playingKey, lastPlayedLabel, freePlayExpanded),
                    modifier = Modifier.weight(1f).fillMaxSize().instrumentPanel().padding(6.dp),
                    compactLandscape = shortHeight
                )
            }
        } else {
            // Portrait stacks top controls, the weighted keyboard that fills the leftover height,
            // the instruction strip and then the navigator or free-play controls.
            Column(screenContentModifier, verticalArrangement = Arrangement.spacedBy(verticalSpacing), horizontalAlignment = Alignment.Start) {
            // Its handlers match the landscape ones, but without the compact and rail flags, so
            // the controls use their default sizing.
            MainTopControls(
                noteStyle = readNoteStyle(noteStyle),
                keyboardNoteStyle = readKeyboardNoteStyle(keyboardNoteStyle),
                chord = readChord(chord),
                selectedShape = selected,
                onDisplayStyle = setDisplayStyle,
                onKeyboardStyle = setKeyboardStyle,
                onSongs = { writeShowSongs(showSongs, true) },
                onScale = { writeShowScalePlayer(showScalePlayer, true) },
                onSupport = { writeShowSupport(showSupport, true) },
                onRoot = { root ->
                    writeChord(chord, readChord(chord).copy(root = root))
                    writeVoicingIndex(voicingIndex, 0)
                    playVoicing(player, chord, noteStyle, lastPlayedLabel, HarmonettaLayout.voicings(readChord(chord)).firstOrNull() ?: return@MainTopControls)
                },
                onQuality = {
                    writeChord(chord, readChord(chord).copy(quality = it, bass = null))
                    writeVoicingIndex(voicingIndex, 0)
                    playVoicing(player, chord, noteStyle, lastPlayedLabel, HarmonettaLayout.voicings(readChord(chord)).firstOrNull() ?: return@MainTopControls)
                },
                onBass = {
                    writeChord(chord, readChord(chord).copy(bass = it, quality = if (it == null) ChordQuality.MAJOR else ChordQuality.DOMINANT7))
                    writeVoicingIndex(voicingIndex, 0)
                    playVoicing(player, chord, noteStyle, lastPlayedLabel, HarmonettaLayout.voicings(readChord(chord)).firstOrNull() ?: return@MainTopControls)
                },
                onPlay = PlayChordAction(player, chord)
            )
            // This repeats the landscape keyboard wiring, but with fillMaxWidth and padding that
            // depends on height.
            MainKeyboard(
                chord = readChord(chord),
                selectedShape = if (readFreePlayMode(freePlayMode)) null else selected,
                playingKeyId = readPlayingKeyId(playingKey),
                noteStyle = readKeyboardNoteStyle(keyboardNoteStyle),
                onKeyTap = { key -> playKey(
                    player, scope, highlightJob, playingKey, noteStyle, lastPlayedLabel,
                    key
                ) },
                onCornerTap = CornerSelection(chord, voicingIndex, noteStyle, player, lastPlayedLabel),
                freePlayMode = readFreePlayMode(freePlayMode),
                freePlayKeyIds = readFreePlayKeyIds(freePlayKeys),
                onFreePlayTouchesChanged = { ids, midis ->
                    updateFreePlayTouches(player, freePlayMode, freePlayKeys, freePlayBaseMidis, freePlayOctaveOffset, lastPlayedLabel, ids, midis)
                },
                onToggleFreePlay = FreePlayToggleAction(player, freePlayMode, freePlayKeys, freePlayBaseMidis, playingKey, lastPlayedLabel, freePlayExpanded),
                modifier = Modifier.weight(1f).fillMaxWidth().instrumentPanel().padding(if (compactHeight) 6.dp else 9.dp)
            )
            InstructionStrip()
            if (readFreePlayMode(freePlayMode)) {
                FreePlayControls(
                    octaveOffset = readFreePlayOctaveOffset(freePlayOctaveOffset),
                    recognizedChord = FreePlayChordRecognition.nameFor(readFreePlayBaseMidis(freePlayBaseMidis), readNoteStyle(noteStyle)),
                    onPitchChange = { setFreePlayPitch(player, freePlayOctaveOffset, freePlayBaseMidis, it) },
                    onExpand = ClearFreePlayAction(player, freePlayKeys, freePlayBaseMidis, freePlayExpanded)
                )
            } else {
                // In portrait the navigator is compact only on heights below 700dp, while the
                // landscape rail always passes true.
                VoicingNavigator(
                    chord = readChord(chord),
                    voicing = selected,
                    count = voicings.size,
                    noteStyle = readNoteStyle(noteStyle),
                    lastPlayed = readLastPlayedLabel(lastPlayedLabel),
                    compact = compactHeight,
                    onPrevious = { previousShape(voicings, voicingIndex, player, chord, noteStyle, lastPlayedLabel) },
                    onNext = NextVoicingShapeAction(voicings, voicingIndex, player, chord, noteStyle, lastPlayedLabel),
                    onBrowse = { if (voicings.isNotEmpty()) writeShowBrowser(showBrowser, true) }
                )
            }
            }
        }
    }
    // Overlays come after the layout, so they compose on top of it, and several flags may be true
    // at once.
    if (readShowBrowser(showBrowser)) {
        VoicingBrowser(readChord(chord), voicings, selected?.id, readNoteStyle(noteStyle), {
            // Looks the picked voicing up by id; if it is not found, indexOfFirst gives -1 and the
            // index falls back to 0.
            voicingIndex.value = voicings.indexOfFirst { v -> v.id == it.id }.coerceAtLeast(0)
            playVoicing(player, chord, noteStyle, lastPlayedLabel, it, "Selected " + HarmonettaLayout.locationLabel(it) + " shape")
        }, { writeShowBrowser(showBrowser, false) })
    }
    if (readShowScalePlayer(showScalePlayer)) {
        // Changing the root here resets the index but plays nothing, unlike the main root handler,
        // since the scale screen does its own playback with the shared player.
        ScalePracticeScreen(readChord(chord).root, readNoteStyle(noteStyle), readKeyboardNoteStyle(keyboardNoteStyle), player, { root ->
            writeChord(chord, readChord(chord).copy(root = root))
            voicingIndex.value = 0
        }, { writeShowScalePlayer(showScalePlayer, false) })
    }
    // The dialog's dismiss lambda clears the flag, so the dialog leaves composition on the next
    // pass.
    if (readShowSupport(showSupport)) SupportDialog { writeShowSupport(showSupport, false) }
}

/*
 * Private helpers for the Harmonetta screen that read and write Compose MutableState holders and
 * drive a TonePlayer in two modes, single chord playback and Free Play. Each state holder has a
 * plain get/set pair, and every other function in the file goes through those pairs. The Free Play
 * functions keep three pieces of state in step: touched key ids, base MIDI notes and an octave
 * offset. The player sounds the base notes shifted by that offset. The chord functions store the
 * selected chord and voicing index, start playback and write a status line into lastPlayedLabel.
 */
/**
 * Each read/write pair only unwraps or assigns `.value`, so a write here triggers recomposition
 * of anything reading the same state.
 */
private fun readNoteStyle(noteStyle: MutableState<NoteNameStyle>): NoteNameStyle = noteStyle.value

private fun writeNoteStyle(noteStyle: MutableState<NoteNameStyle>, value: NoteNameStyle) {
    noteStyle.value = value
}

private fun readKeyboardNoteStyle(keyboardNoteStyle: MutableState<NoteNameStyle>): NoteNameStyle = keyboardNoteStyle.value

private fun writeKeyboardNoteStyle(keyboardNoteStyle: MutableState<NoteNameStyle>, value: NoteNameStyle) {
    keyboardNoteStyle.value = value
}

private fun readChord(chord: MutableState<ChordSelection>): ChordSelection = chord.value

private fun writeChord(chord: MutableState<ChordSelection>, value: ChordSelection) {
    chord.value = value
}

private fun readVoicingIndex(voicingIndex: MutableState<Int>): Int = voicingIndex.value

private fun writeVoicingIndex(voicingIndex: MutableState<Int>, value: Int) {
    voicingIndex.value = value
}

private fun readPlayingKeyId(playingKeyId: MutableState<Int?>): Int? = playingKeyId.value

private fun writePlayingKeyId(playingKeyId: MutableState<Int?>, value: Int?) {
    playingKeyId.value = value
}

private fun readFreePlayMode(freePlayMode: MutableState<Boolean>): Boolean = freePlayMode.value

private fun writeFreePlayMode(freePlayMode: MutableState<Boolean>, value: Boolean) {
    freePlayMode.value = value
}

private fun readFreePlayKeyIds(freePlayKeyIds: MutableState<Set<Int>>): Set<Int> = freePlayKeyIds.value

private fun writeFreePlayKeyIds(freePlayKeyIds: MutableState<Set<Int>>, value: Set<Int>) {
    freePlayKeyIds.value = value
}

private fun readFreePlayBaseMidis(freePlayBaseMidis: MutableState<Set<Int>>): Set<Int> = freePlayBaseMidis.value

private fun writeFreePlayBaseMidis(freePlayBaseMidis: MutableState<Set<Int>>, value: Set<Int>) {
    freePlayBaseMidis.value = value
}

private fun readFreePlayOctaveOffset(freePlayOctaveOffset: MutableState<Int>): Int = freePlayOctaveOffset.value

private fun writeFreePlayOctaveOffset(freePlayOctaveOffset: MutableState<Int>, value: Int) {
    freePlayOctaveOffset.value = value
}

private fun readFreePlayExpanded(freePlayExpanded: MutableState<Boolean>): Boolean = freePlayExpanded.value

private fun writeFreePlayExpanded(freePlayExpanded: MutableState<Boolean>, value: Boolean) {
    freePlayExpanded.value = value
}

private fun readLastPlayedLabel(lastPlayedLabel: MutableState<String>): String = lastPlayedLabel.value

private fun writeLastPlayedLabel(lastPlayedLabel: MutableState<String>, value: String) {
    lastPlayedLabel.value = value
}

private fun readShowBrowser(showBrowser: MutableState<Boolean>): Boolean = showBrowser.value

private fun writeShowBrowser(showBrowser: MutableState<Boolean>, value: Boolean) {
    showBrowser.value = value
}

private fun readShowScalePlayer(showScalePlayer: MutableState<Boolean>): Boolean = showScalePlayer.value

private fun writeShowScalePlayer(showScalePlayer: MutableState<Boolean>, value: Boolean) {
    showScalePlayer.value = value
}

private fun readShowSupport(showSupport: MutableState<Boolean>): Boolean = showSupport.value

private fun writeShowSupport(showSupport: MutableState<Boolean>, value: Boolean) {
    showSupport.value = value
}

private fun readShowSongs(showSongs: MutableState<Boolean>): Boolean = showSongs.value

private fun writeShowSongs(showSongs: MutableState<Boolean>, value: Boolean) {
    showSongs.value = value
}

/**
 * The stored Job is only read and written through this pair.
 */
private fun readHighlightJob(highlightJob: MutableState<Job?>): Job? = highlightJob.value

private fun writeHighlightJob(highlightJob: MutableState<Job?>, value: Job?) {
    highlightJob.value = value
}

/**
 * Resets both touch sets and silences every Free Play note, so the player never keeps sounding
 * notes from earlier touches.
 */
internal fun clearFreePlayTouches(
    player: TonePlayer,
    freePlayKeyIds: MutableState<Set<Int>>,
    freePlayBaseMidis: MutableState<Set<Int>>,
) {
    writeFreePlayKeyIds(freePlayKeyIds, emptySet())
    writeFreePlayBaseMidis(freePlayBaseMidis, emptySet())
    // The player is cleared last, after the screen state already shows no touches.
    player.setFreePlayNotes(emptySet())
}

/**
 * Takes the full current touch set, not a change, and replaces the stored sets with it.
 */
internal fun updateFreePlayTouches(
    player: TonePlayer,
    freePlayMode: MutableState<Boolean>,
    freePlayKeyIds: MutableState<Set<Int>>,
    freePlayBaseMidis: MutableState<Set<Int>>,
    freePlayOctaveOffset: MutableState<Int>,
    lastPlayedLabel: MutableState<String>,
    ids: Set<Int>,
    midis: Set<Int>,
) {
    // Touches are ignored unless Free Play is on, so the player cannot be fed Free Play notes
    // while in chord mode.
    if (!readFreePlayMode(freePlayMode)) return
    // An unchanged touch set returns early, so repeated gesture events neither resend notes nor
    // rewrite the label.
    if (readFreePlayKeyIds(freePlayKeyIds) == ids && readFreePlayBaseMidis(freePlayBaseMidis) == midis) return
    writeFreePlayKeyIds(freePlayKeyIds, ids)
    writeFreePlayBaseMidis(freePlayBaseMidis, midis)
    val offset = readFreePlayOctaveOffset(freePlayOctaveOffset)
    // The player gets shifted pitches while the stored set keeps base notes. For example, offset
    // 12 and midis {60, 64} send {72, 76} to the player.
    player.setFreePlayNotes(midis.map { it + offset }.toSet())
    // With an empty set the label shows the hint again; otherwise it shows a count, such as 1 note
    // or 3 notes.
    writeLastPlayedLabel(
        lastPlayedLabel,
        if (midis.isEmpty()) "Hold keys or junctions to play" else
            "Free Play  ·  ${midis.size} ${if (midis.size == 1) "note" else "notes"}",
    )
}

/**
 * Changes the octave shift and re-voices the notes that are already held, without any new touch.
 */
internal fun setFreePlayPitch(
    player: TonePlayer,
    freePlayOctaveOffset: MutableState<Int>,
    freePlayBaseMidis: MutableState<Set<Int>>,
    offset: Int,
) {
    // An unchanged offset returns early and leaves the player alone.
    if (readFreePlayOctaveOffset(freePlayOctaveOffset) == offset) return
    writeFreePlayOctaveOffset(freePlayOctaveOffset, offset)
    // Re-applies the offset to the stored base notes, so holding {60} while moving to offset -12
    // makes the player sound {48}.
    player.setFreePlayNotes(readFreePlayBaseMidis(freePlayBaseMidis).map { it + offset }.toSet())
}

/**
 * Flips the mode and always clears Free Play touches first, so no notes carry over between modes.
 */
internal fun toggleFreePlay(
    player: TonePlayer,
    freePlayMode: MutableState<Boolean>,
    freePlayKeyIds: MutableState<Set<Int>>,
    freePlayBaseMidis: MutableState<Set<Int>>,
    playingKeyId: MutableState<Int?>,
    lastPlayedLabel: MutableState<String>,
    freePlayExpanded: MutableState<Boolean>,
) {
    writeFreePlayMode(freePlayMode, !readFreePlayMode(freePlayMode))
    clearFreePlayTouches(player, freePlayKeyIds, freePlayBaseMidis)
    if (readFreePlayMode(freePlayMode)) {
        // On entering Free Play, chord playback is stopped and the playing key is cleared before
        // the Free Play panel is expanded.
        player.stop()
        writePlayingKeyId(playingKeyId, null)
        writeLastPlayedLabel(lastPlayedLabel, "Hold keys or junctions to play")
        writeFreePlayExpanded(freePlayExpanded, true)
    } else {
        writeLastPlayedLabel(lastPlayedLabel, "Tap a key or shared corner")
    }
}

/**
 * Sounds the chord and writes the status label. The voicing only supplies pitch names for the
 * label when no label is passed in.
 */
internal fun playVoicing(
    player: TonePlayer,
    chord: MutableState<ChordSelection>,
    noteStyle: MutableState<NoteNameStyle>,
    lastPlayedLabel: MutableState<String>,
    voicing: HarmonettaVoicing?,
    label: String? = null,
    playbackChord: ChordSelection = readChord(chord),
) {
    val pitches = HarmonettaLayout.pitchesFor(voicing)
    // The player plays the chord itself, not the voicing's pitches. playbackChord defaults to the
    // chord state as read when the call is made.
    player.play(playbackChord)
    writeLastPlayedLabel(
        lastPlayedLabel,
        label ?: pitches.joinToString("  ·  ") { it.displayName(readNoteStyle(noteStyle), true) },
    )
}

/**
 * Sets a new chord and picks a voicing for it. With an anchor it uses the closest voicing; without
 * one it uses index 0. It then plays the chord.
 */
internal fun applyChord(
    chord: MutableState<ChordSelection>,
    voicingIndex: MutableState<Int>,
    noteStyle: MutableState<NoteNameStyle>,
    player: TonePlayer,
    lastPlayedLabel: MutableState<String>,
    next: ChordSelection,
    anchor: CornerGroup? = null,
) {
    val available = HarmonettaLayout.voicings(next)
    // With no anchor the index is 0, the first voicing.
    val nextIndex = anchor
        ?.let { HarmonettaLayout.closestVoicingIndex(available, it) }
        ?: 0
    writeChord(chord, next)
    // The stored index is kept at 0 or above. getOrNull below still gets the raw index, so an
    // empty list or an out-of-range index passes a null voicing.
    writeVoicingIndex(voicingIndex, nextIndex.coerceAtLeast(0))
    // Only moves made with an anchor get the "nearest shape" label. Otherwise the label is built
    // from the voicing's pitch names.
    val label = if (anchor != null) "Moved to ${next.displayName(readNoteStyle(noteStyle))}  ·  nearest shape" else null
    playVoicing(
        player = player,
        chord = chord,
        noteStyle = noteStyle,
        lastPlayedLabel = lastPlayedLabel,
        voicing = available.getOrNull(nextIndex),
        label = label,
        playbackChord = next,
    )
}

/**
 * Sounds one tapped key, lights it until clearPlayingKeyAfterDelay clears it 950 ms later and names
 * it on the status line. A new tap cancels the previous clear.
 */
private fun playKey(
    player: TonePlayer,
    scope: CoroutineScope,
    highlightJob: MutableState<Job?>,
    playingKeyId: MutableState<Int?>,
    noteStyle: MutableState<NoteNameStyle>,
    lastPlayedLabel: MutableState<String>,
    key: HarmonettaKey,
) {
    readHighlightJob(highlightJob)?.cancel()
    writePlayingKeyId(playingKeyId, key.id)
    player.play(listOf(key.pitch))
    writeLastPlayedLabel(lastPlayedLabel, key.pitch.displayName(readNoteStyle(noteStyle), true))
    writeHighlightJob(highlightJob, scope.launch { clearPlayingKeyAfterDelay(playingKeyId) })
}

/**
 * Steps back to the previous voicing and plays it, wrapping from the first to the last, the mirror
 * of NextVoicingShapeAction.
 */
private fun previousShape(
    voicings: List<HarmonettaVoicing>,
    voicingIndex: MutableState<Int>,
    player: TonePlayer,
    chord: MutableState<ChordSelection>,
    noteStyle: MutableState<NoteNameStyle>,
    lastPlayedLabel: MutableState<String>,
) {
    if (voicings.isEmpty()) return
    writeVoicingIndex(voicingIndex, (readVoicingIndex(voicingIndex) - 1 + voicings.size) % voicings.size)
    playVoicing(player, chord, noteStyle, lastPlayedLabel, voicings[readVoicingIndex(voicingIndex)])
}

/*
 * Lays out the main screen's top control block: a header, a root-key picker, a chord-quality
 * picker, a bass-note menu and a round play button. The caller owns the chord and the style state
 * and passes them in, and every choice goes back out through a callback. Two flags pick one of
 * three layouts: the normal one, a compact landscape one with smaller sizes and gaps, and a
 * stacked landscape one where the quality picker gets its own row and the bass box stretches. The
 * only state kept here is whether the bass menu is open.
 */
/**
 * Never changes the chord itself, so a pick shows on screen only after the caller passes in a new
 * ChordSelection.
 */
@Composable
private fun MainTopControls(
    noteStyle: NoteNameStyle,
    keyboardNoteStyle: NoteNameStyle,
    chord: ChordSelection,
    selectedShape: HarmonettaVoicing?,
    onDisplayStyle: (NoteNameStyle) -> Unit,
    onKeyboardStyle: (NoteNameStyle) -> Unit,
    onSongs: () -> Unit,
    onScale: () -> Unit,
    onSupport: () -> Unit,
    onRoot: (PitchClass) -> Unit,
    onQuality: (ChordQuality) -> Unit,
    onBass: (PitchClass?) -> Unit,
    onPlay: () -> Unit,
    compactLandscape: Boolean = false,
    stackedLandscape: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // One height drives both pickers, the bass box and the play button, so the controls line up:
    // 40dp in compact landscape and 50dp otherwise.
    val pickerHeight = if (compactLandscape) 40.dp else 50.dp
    // In stacked mode SpaceBetween spreads the children over the column's full height. Otherwise
    // they sit packed with a fixed gap of 3dp (compact) or 7dp.
    Column(
        modifier = modifier,
        verticalArrangement = if (stackedLandscape) Arrangement.SpaceBetween else Arrangement.spacedBy(if (compactLandscape) 3.dp else 7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // ultraCompact is false whenever compactRail is true, so with both flags set the header
        // uses the compact-rail form but not the ultra-compact one, while the pickers below still
        // take the 40dp height.
        Header(
            noteStyle,
            keyboardNoteStyle,
            onDisplayStyle,
            onKeyboardStyle,
            onSongs,
            onScale,
            onSupport,
            compactRail = stackedLandscape,
            ultraCompact = compactLandscape && !stackedLandscape
        )
        MechanicalKeyPicker(chord.root, noteStyle, pickerHeight, onRoot)
        if (stackedLandscape) {
            // The quality picker is placed exactly once: here as a full-width row when stacked, or
            // inside the row below otherwise.
            MechanicalChordPicker(chord.quality, Modifier.fillMaxWidth(), pickerHeight, onQuality = onQuality)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!stackedLandscape) {
                // Shares the row by weight with the fixed-size bass box and play button.
                MechanicalChordPicker(chord.quality, Modifier.weight(1f), pickerHeight, compactLandscape, onQuality)
            }
            // Remembered only while this composable stays in the tree. It is cleared when the menu
            // is dismissed and after every pick.
            var bassMenu by remember { mutableStateOf(false) }
            // When stacked, the bass box takes the row's free width beside the play button.
            // Otherwise it is a square of pickerHeight.
            Box(modifier = if (stackedLandscape) Modifier.weight(1f) else Modifier, contentAlignment = Alignment.TopStart) {
                Column(
                    modifier = (if (stackedLandscape) Modifier.fillMaxWidth().height(pickerHeight) else Modifier.size(pickerHeight))
                        .background(
                            HarmonettaColors.panel,
                            RoundedCornerShape(15.dp),
                        )
                        .border(1.dp, HarmonettaColors.hairline, RoundedCornerShape(15.dp))
                        .clickable {
                            bassMenu = true
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("BASS", color = HarmonettaColors.brass, fontSize = (if (compactLandscape) 7 else 8).sp, fontWeight = FontWeight.Bold)
                    // Shows "/—" when the chord has no bass note.
                    Text(chord.bass?.displayName(noteStyle) ?: "/—", color = HarmonettaColors.text, fontSize = (if (compactLandscape) 11 else 12).sp, maxLines = 1)
                }
                DropdownMenu(expanded = bassMenu, onDismissRequest = { bassMenu = false }) {
                    // Sends null, which clears the bass rather than picking a note.
                    DropdownMenuItem(text = { Text("None") }, onClick = { onBass(null); bassMenu = false })
                    // Lists every PitchClass entry in its declared order, named in the current
                    // display style.
                    PitchClass.entries.forEach { note ->
                        DropdownMenuItem(
                            text = {
                                Text(note.displayName(noteStyle))
                            },
                            onClick = { onBass(note); bassMenu = false },
                        )
                    }
                }
            }
            // Clicks are turned off while selectedShape is null, but the button looks the same
            // either way.
            Box(
                modifier = Modifier
                    .size(pickerHeight)
                    .shadow(
                        10.dp,
                        CircleShape,
                        spotColor = HarmonettaColors.brass.copy(alpha = .28f),
                        ambientColor = HarmonettaColors.brass.copy(alpha = .28f),
                    )
                    .background(HarmonettaColors.brass, CircleShape)
                    .clickable(enabled = selectedShape != null, onClick = onPlay),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Play selected shape", modifier = Modifier.size(29.dp), tint = HarmonettaColors.background)
            }
        }
    }
}

/*
 * Lays out the main playing surface as a toggle row stacked over the keyboard. The chord, voicing,
 * note style and tap callbacks pass straight through to HarmonettaKeyboard. Only freePlayMode
 * changes anything here: it swaps the toggle's label and colours and turns the highlight override
 * on. The composable keeps no state, so the caller owns freePlayMode and must flip it when
 * onToggleFreePlay fires.
 */
/**
 * The two free-play touch sets arrive through onFreePlayTouchesChanged as the held key ids and their
 * base MIDI notes. Both sets are forwarded unchanged, so their meaning is defined by
 * HarmonettaKeyboard.
 */
@Composable
private fun MainKeyboard(
    chord: ChordSelection,
    selectedShape: HarmonettaVoicing?,
    playingKeyId: Int?,
    noteStyle: NoteNameStyle,
    onKeyTap: (HarmonettaKey) -> Unit,
    onCornerTap: (CornerGroup) -> Unit,
    freePlayMode: Boolean,
    freePlayKeyIds: Set<Int>,
    onFreePlayTouchesChanged: (
        heldKeyIds: Set<Int>,
        baseMidis: Set<Int>
    ) -> Unit,
    onToggleFreePlay: () -> Unit,
    modifier: Modifier = Modifier,
    compactLandscape: Boolean = false,
) {
    // The control bar sits above the keyboard, not over it; the keyboard
    // fills the remaining height. In landscape the row also shows a small
    // direction cue beside the toggle.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Free play mode toggle, anchored top-right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The cue takes weight(1f), so it claims all width the toggle leaves over. If space
            // runs short, the cue is cut off with an ellipsis while the toggle keeps its full
            // size. Without the cue, Arrangement.End alone holds the toggle at the right edge.
            if (compactLandscape) {
                Text(
                    "↑ BACK AWAY   ·   ↓ FRONT PLAYER",
                    modifier = Modifier.weight(1f),
                    color = HarmonettaColors.brass,
                    fontSize = 9.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Modifier order matters here. The first padding(8.dp) is an outer margin outside the
            // pill and takes no clicks. Background, border and clickable then cover the pill
            // itself. The inner padding comes last, so the space around the text lies inside the
            // pill and is clickable too.
            Text(
                text = if (freePlayMode) {
                    "✓  DONE"
                } else {
                    "✋  FREE PLAY"
                },
                modifier = Modifier
                    .padding(8.dp)
                    .background(
                        if (freePlayMode) {
                            // The colours invert with the mode: when on, a brass fill with
                            // background-coloured text; when off, a panel fill with brass text.
                            HarmonettaColors.brass
                        } else {
                            HarmonettaColors.panel
                        },
                        CircleShape
                    )
                    .border(
                        1.dp,
                        HarmonettaColors.brass.copy(alpha = 0.6f),
                        CircleShape
                    )
                    .clickable(onClick = onToggleFreePlay)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = if (freePlayMode) {
                    HarmonettaColors.background
                } else {
                    HarmonettaColors.brass
                },
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Here weight(1f) gives the keyboard all the column height left after the toggle row.
        // Passing null for the override means no override at all when free play is off.
        HarmonettaKeyboard(
            chord = chord,
            voicing = selectedShape,
            playingKeyId = playingKeyId,
            noteStyle = noteStyle,
            onKeyTap = onKeyTap,
            onCornerTap = onCornerTap,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            // While free play is on, no keys are highlighted.
            highlightedPitches = if (freePlayMode) emptySet() else null,
            freePlayMode = freePlayMode,
            freePlayKeyIds = freePlayKeyIds,
            onFreePlayTouchesChanged = onFreePlayTouchesChanged,
            // Hidden in the cramped landscape layout.
            showOrientationPills = !compactLandscape
        )
    }
}

/*
 * Builds the top bar of the screen as a Compose layout with a brass title, three round buttons and
 * a note-name badge. The three buttons only pass taps to the caller's lambdas. The badge opens a
 * menu with two independent note-name choices. The only state kept here is whether that menu is
 * open. The current styles come in as parameters, and changes go out through onSelected and
 * onKeyboardSelected, so the caller must pass the new values back before the badge text and the
 * menu dots update. compactRail moves the title onto its own line above a centred button row,
 * while ultraCompact only shortens the inline title.
 */
// Header: the title, the song, scale and support buttons, and the note-name menu.
@Composable
private fun Header(
    selected: NoteNameStyle,
    keyboardSelected: NoteNameStyle,
    onSelected: (NoteNameStyle) -> Unit,
    onKeyboardSelected: (NoteNameStyle) -> Unit,
    onSongs: () -> Unit,
    onScaleReference: () -> Unit,
    onSupport: () -> Unit,
    compactRail: Boolean = false,
    ultraCompact: Boolean = false
) {
    // Remembered across recompositions; it is set true by tapping the badge and reset by a dismiss
    // or by any item click, so the menu never stays open after a choice.
    var languageMenuOpen by remember { mutableStateOf(false) }
    // The 3dp gap only matters in compact-rail mode, where the column holds both the title line
    // and the button row; otherwise the row is the only child.
    Column(verticalArrangement = Arrangement.spacedBy(if (compactRail) 3.dp else 0.dp)) {
        if (compactRail) {
            Text("HARMONETTA MAP",
                color = HarmonettaColors.brass,
                fontSize = 9.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp,
                maxLines = 1)
        }
        // In compact mode there is no weighted title in the row, so Center groups the buttons in
        // the middle. In the normal layout the title's weight pushes the buttons to the right end.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = if (compactRail) Arrangement.Center else Arrangement.Start) {
            if (!compactRail) {
                // weight(1f) gives the title all leftover width, so it truncates with an ellipsis
                // instead of squeezing the fixed-size buttons.
                Text(if (ultraCompact) "HARMONETTA" else "HARMONETTA MAP", color = HarmonettaColors.brass, fontSize = if (ultraCompact) 9.sp else 10.sp,
                    fontWeight = FontWeight.SemiBold, letterSpacing = if (ultraCompact) 0.8.sp else 1.2.sp, modifier = Modifier.weight(1f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // clickable comes after background and border and before any padding, so the whole
            // 34dp circle is the tap target.
            Box(Modifier.size(34.dp).background(HarmonettaColors.brass.copy(alpha = 0.10f), CircleShape).border(1.dp, HarmonettaColors.brass.copy(alpha = 0.28f), CircleShape).clickable(onClick = onSongs), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.MenuBook, "Songs", tint = HarmonettaColors.brass, modifier = Modifier.size(16.dp))
            }
            Spacer(Modifier.width(6.dp))
            // CircleShape on this wider-than-tall row gives a pill with fully rounded ends. Its
            // padding is applied after clickable, so the horizontal padding is still inside the
            // tappable area.
            Row(
                modifier = Modifier
                    .height(36.dp)
                    .background(HarmonettaColors.brass.copy(alpha = 0.10f), CircleShape)
                    .border(1.dp, HarmonettaColors.brass.copy(alpha = 0.28f), CircleShape)
                    .clickable(onClick = onScaleReference)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // No content description, since the SCALE text beside it already labels the
                // button.
                Icon(
                    Icons.Default.MusicNote,
                    null,
                    tint = HarmonettaColors.brass,
                    modifier = Modifier.size(13.dp)
                )
                // The label drops to 7sp in compact-rail mode to fit the narrower layout.
                Text(
                    "SCALE",
                    color = HarmonettaColors.brass,
                    fontSize = if (compactRail) 7.sp else 8.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.6.sp
                )
            }
            Spacer(Modifier.width(6.dp))
            Box(Modifier.size(34.dp).background(HarmonettaColors.brass.copy(alpha = 0.10f), CircleShape).border(1.dp, HarmonettaColors.brass.copy(alpha = 0.28f), CircleShape).clickable(onClick = onSupport), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Favorite, "Support Harmonetta Map", tint = HarmonettaColors.brass, modifier = Modifier.size(15.dp))
            }
            Spacer(Modifier.width(6.dp))
            // TopStart anchors the DropdownMenu, a sibling of the badge in this Box, to the
            // badge's position.
            Box(contentAlignment = Alignment.TopStart) {
                // When both styles match, one short label is shown at 13sp or 15sp. When they
                // differ, the badge shows both labels joined by a slash at 10sp, for example X/Y,
                // so both fit in the fixed 46dp width. The final top padding of 8dp pushes the
                // text down inside the 34dp pill to roughly centre it vertically.
                Text(if (selected == keyboardSelected) selected.shortLabel else
                        "${selected.shortLabel}/${keyboardSelected.shortLabel}",
                        color = HarmonettaColors.brass,
                        fontSize = if (selected == keyboardSelected) (if (compactRail) 13.sp else 15.sp) else 10.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.width(46.dp).height(34.dp).background(HarmonettaColors.brass.copy(alpha = 0.12f), CircleShape).border(1.dp, HarmonettaColors.brass.copy(alpha = 0.34f), CircleShape).clickable { languageMenuOpen = true }.padding(top = 8.dp))
                // The menu's visibility depends only on languageMenuOpen. Tapping outside it or
                // pressing back calls onDismissRequest, which closes it.
                DropdownMenu(expanded = languageMenuOpen, onDismissRequest = { languageMenuOpen = false }) {
                    Text("KEY & CHORD NAMES", color = HarmonettaColors.brass, fontSize = 10.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 4.dp))
                    // Lists every NoteNameStyle in declaration order for key and chord names. The
                    // dot marks the entry equal to selected, and a click reports the item through
                    // onSelected and then closes the menu.
                    NoteNameStyle.entries.forEach { item ->
                        DropdownMenuItem(text = {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.widthIn(min = 112.dp)) {
                                Text(item.label, Modifier.weight(1f))
                                if (item == selected) {
                                    Text("●", color = HarmonettaColors.brass, fontSize = 7.sp)
                                }
                            }
                        }, onClick = { onSelected(item); languageMenuOpen = false })
                    }
                    // The second section lists the same styles again for keyboard labels, so the
                    // two choices can differ, which is the case the slash label on the badge
                    // shows.
                    Text("KEYBOARD LABELS", color = HarmonettaColors.brass, fontSize = 10.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 4.dp))
                    // Same entries, but the dot follows keyboardSelected, and clicks report
                    // through onKeyboardSelected before closing the menu.
                    NoteNameStyle.entries.forEach { item ->
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically,
                                        modifier = Modifier.widthIn(min = 112.dp)) {
                                    Text(item.label, Modifier.weight(1f))
                                    if (item == keyboardSelected) {
                                        Text("●", color = HarmonettaColors.brass, fontSize = 7.sp)
                                    }
                                }
                            },
                            onClick = { onKeyboardSelected(item); languageMenuOpen = false }
                        )
                    }
                }
            }
        }
    }
}

/*
 * Draws a key-picker bar with a step button at each end and a centre strip showing the current
 * root between its neighbours one semitone below and above. Every change goes out through onRoot.
 * Nothing here stores the root, so the display changes only once the caller passes the new root
 * back in. The only local state is whether the menu is open and how far the current drag has
 * travelled. The drag distance both slides the centre strip and, when the drag ends, becomes a
 * step count.
 */
// Horizontal key selector: drag or use the step buttons to transpose the root, tap the centre to pick from a menu.
@Composable
fun MechanicalKeyPicker(root: PitchClass, noteStyle: NoteNameStyle, controlHeight: Dp = 50.dp, onRoot: (PitchClass) -> Unit) {
    // Set by tapping the centre strip, and cleared when the menu is dismissed or an item is
    // chosen.
    var menuOpen by remember { mutableStateOf(false) }
    // Holds the drag distance in pixels, summed over one gesture. It is reset when the drag stops,
    // so the strip snaps back and the next drag starts from zero.
    var dragPx by remember { mutableStateOf(0f) }
    val density = LocalDensity.current
    // Only heights strictly below 50dp use the smaller fonts, so the default height keeps the
    // larger text.
    val compactText = controlHeight < 50.dp

    // Shifts the root by the given number of semitones.
    fun move(amount: Int) {
        onRoot(root.transposed(amount))
    }

    // Each 54dp of drag counts as one semitone. The sign is flipped, so dragging left raises the
    // key: a 120dp drag to the left gives 120/54 ≈ 2.2, which rounds to two steps up. The result
    // is clamped to six either way, and a zero result makes no call.
    Box(
        modifier = Modifier.fillMaxWidth().height(controlHeight).clip(RoundedCornerShape(15.dp))
            .background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.095f), HarmonettaColors.panel, Color.Black.copy(alpha = 0.72f))))
            .border(1.dp, HarmonettaColors.brass.copy(alpha = 0.34f), RoundedCornerShape(15.dp))
            .draggable(rememberDraggableState { dragPx += it }, Orientation.Horizontal, onDragStopped = {
                val steps = (-dragPx / with(density) { 54.dp.toPx() }).roundToInt().coerceIn(-6, 6)
                dragPx = 0f
                if (steps != 0) move(steps)
            }),
    ) {
        // From left to right: down-step, hairline, centre strip, hairline, up-step.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            KeyStep(false, controlHeight) { move(-1) }
            Box(Modifier.width(1.dp).height(controlHeight).background(HarmonettaColors.hairline))
            // The strip follows only 24% of the drag. A 100px drag moves it 24px, which hints at
            // the motion before it is applied on release.
            Row(
                Modifier.weight(1f).fillMaxSize().clickable { menuOpen = true }.offset(x = with(density) { (dragPx * 0.24f).toDp() }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                (-1..1).forEach { offset ->
                    val keyName = root.transposed(offset).displayName(noteStyle)
                    // Three equal-width columns. Only the centre one, with offset 0, gets the KEY
                    // caption and the larger bold name.
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        if (offset == 0) Text("KEY", color = HarmonettaColors.brass.copy(alpha = 0.72f), fontSize = if (compactText) 6.sp else 7.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp, lineHeight = if (compactText) 8.sp else 10.sp)
                        Text(keyName, color = if (offset == 0) HarmonettaColors.text else HarmonettaColors.secondary.copy(alpha = 0.48f), fontSize = if (offset == 0) { if (compactText) 15.sp else 17.sp } else { if (compactText) 10.sp else 11.sp }, lineHeight = if (compactText) 18.sp else 21.sp, fontWeight = if (offset == 0) FontWeight.Bold else FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            Box(Modifier.width(1.dp).height(controlHeight).background(HarmonettaColors.hairline))
            KeyStep(true, controlHeight) { move(1) }
        }
        // Drawn after the Row, so it sits on top of it. It is a faint highlight over the top 30%
        // of the bar, inset by one pixel on the top and sides.
        Canvas(Modifier.fillMaxSize()) {
            val radius = 15.dp.toPx()
            drawRoundRect(Color.White.copy(alpha = 0.072f), topLeft = Offset(1f, 1f), size = size.copy(width = size.width - 2f, height = size.height * 0.30f), cornerRadius = CornerRadius(radius, radius))
        }
        // Lists every pitch class and bolds the current root. A choice is reported directly as
        // that pitch, not as a transposition.
        DropdownMenu(menuOpen, { menuOpen = false }) {
            PitchClass.entries.forEach { pitch -> DropdownMenuItem(text = { Text(pitch.displayName(noteStyle), fontWeight = if (pitch == root) FontWeight.Bold else FontWeight.Normal, maxLines = 1) }, onClick = { menuOpen = false; onRoot(pitch) }) }
        }
    }
}

/*
 * Provides small helpers for a key picker: extension accessors that read and write caller-owned
 * Boolean and Float Compose state, a function that sends a transposed root to a callback, and a
 * clickable arrow button that steps the key. Writes through these accessors recompose whatever
 * reads that state.
 */
// Accessors for the mechanical key picker's menu and drag state.
internal fun MutableState<Boolean>.menuValue() = value

internal fun MutableState<Boolean>.setMenuValue(v: Boolean) { value = v }

private fun MutableState<Float>.dragPxValue() = value

private fun MutableState<Float>.setDragPxValue(v: Float) { value = v }

/**
 * Reports the new root through onRoot and does not change root itself, so the caller decides how
 * to store it.
 */
private fun moveRoot(onRoot: (PitchClass) -> Unit, root: PitchClass, amount: Int) = onRoot(root.transposed(amount))

@Composable
private fun KeyStep(next: Boolean, controlHeight: Dp, onClick: () -> Unit) {
    // The caller sets the height so the button lines up with nearby controls. The whole 38dp-wide
    // box is clickable, which gives a larger tap target than the 19dp icon.
    Box(Modifier.width(38.dp).height(controlHeight).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        // The next flag chooses both the arrow direction and the spoken description, so the two
        // always match.
        Icon(
            if (next) Icons.Filled.KeyboardArrowRight else Icons.Filled.KeyboardArrowLeft,
            contentDescription = if (next) "Next key" else "Previous key",
            modifier = Modifier.size(19.dp),
            tint = HarmonettaColors.brass,
        )
    }
}

/*
 * Draws a chord-quality selector: a rounded, brass-edged panel with step buttons at each end and,
 * between them, the current quality flanked by its two neighbours. The panel owns no selection
 * state; every change goes out through onQuality and shows up only when the caller passes a new
 * quality back in. Horizontal drags build up a pixel offset that slides the labels while dragging
 * and becomes a step count when released. Tapping the middle opens a dropdown of all qualities
 * grouped by category, and a decorative canvas is painted over the top.
 */
// Mechanical chord picker: a draggable strip that steps through chord qualities,
// a centre label, and a dropdown menu of qualities.
@Composable
fun MechanicalChordPicker(
    quality: ChordQuality,
    modifier: Modifier = Modifier,
    controlHeight: Dp = 50.dp,
    constrainedWidth: Boolean = false,
    onQuality: (ChordQuality) -> Unit
) {
    // Whether the grouped dropdown is showing; a tap on the middle area sets it, and choosing an
    // item or dismissing clears it.
    var menuOpen by remember { mutableStateOf(false) }
    // Raw drag distance in pixels, summed from every delta since the drag began and reset to zero
    // on release.
    var dragOffset by remember { mutableStateOf(0f) }
    val density = LocalDensity.current
    // Anything shorter than the default 50dp height counts as compact, which shrinks the caption,
    // labels and line heights below.
    val compact = controlHeight < 50.dp
    // The order of the enum entries decides what "previous" and "next" mean for the buttons, drags
    // and neighbour labels.
    val qualities = ChordQuality.entries
    val shape = RoundedCornerShape(15.dp)

    // The drag handler sits on the outer box, so a drag that starts anywhere on the panel,
    // including over the step buttons, moves the selection. The drag is negated, so dragging left
    // steps forward. At density 2 one step is 108px, so a 250px drag left gives round(2.31) = 2
    // steps forward, and a 60px drag right gives round(-0.56) = -1.
    Box(
        modifier = modifier
            .height(controlHeight)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.095f),
                        HarmonettaColors.panel,
                        Color.Black.copy(alpha = 0.72f)
                    )
                )
            )
            .border(1.dp, HarmonettaColors.brass.copy(alpha = 0.34f), shape)
            .draggable(
                orientation = Orientation.Horizontal,
                state = rememberDraggableState { delta -> dragOffset += delta },
                onDragStopped = {
                    // Each 54dp of drag moves one quality, at most five either way.
                    val step = with(density) { 54.dp.toPx() }
                    val steps = (-dragOffset / step).roundToInt().coerceIn(-5, 5)
                    dragOffset = 0f
                    if (steps != 0) onQuality(qualities.offsetQuality(quality, steps))
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left-hand step button, asking for the quality one place back.
            ChordStep(
                next = false,
                controlHeight = controlHeight,
                onClick = { onQuality(qualities.offsetQuality(quality, -1)) }
            )
            // A 1dp hairline divider separates the step button from the sliding labels; a matching
            // one sits on the right.
            Box(modifier = Modifier.width(1.dp).height(controlHeight).background(HarmonettaColors.hairline))
            // While dragging, the labels follow the finger at about a quarter of its distance
            // (0.24 × dragOffset), then snap back when the offset resets.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clickable { menuOpen = true }
                    .offset(x = with(density) { (dragOffset * 0.24f).toDp() }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                (-1..1).forEach { offset ->
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Only the centre column gets the small caption, so the selected name sits
                        // lower than its neighbours.
                        if (offset == 0) {
                            Text(
                                "CHORD",
                                color = HarmonettaColors.brass.copy(alpha = 0.72f),
                                fontSize = if (compact) 6.sp else 7.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.1.sp,
                                lineHeight = if (compact) 8.sp else 10.sp
                            )
                        }
                        // The columns show the qualities at offsets -1, 0 and +1 from the current
                        // one.
                        val label = qualities.offsetQuality(quality, offset).shortName
                        // The centre label gets the large size only when the width is not
                        // constrained and either the panel is full height or the label has at most
                        // seven characters. A compact panel then uses 15, otherwise 17; in every
                        // other case the centre uses 12, and the neighbours use 10 when compact
                        // and 11 otherwise.
                        val size = when {
                            offset == 0 && !constrainedWidth && (!compact || label.length <= 7) -> if (compact) 15 else 17
                            offset == 0 -> 12
                            compact -> 10
                            else -> 11
                        }
                        Text(
                            label,
                            color = if (offset == 0) HarmonettaColors.text else HarmonettaColors.secondary.copy(alpha = 0.48f),
                            fontSize = size.sp,
                            fontWeight = if (offset == 0) FontWeight.Bold else FontWeight.SemiBold,
                            lineHeight = if (compact) 18.sp else 21.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // Right-hand hairline divider, mirroring the one on the left.
            Box(modifier = Modifier.width(1.dp).height(controlHeight).background(HarmonettaColors.hairline))
            // Right-hand step button, asking for the quality one place forward.
            ChordStep(
                next = true,
                controlHeight = controlHeight,
                onClick = { onQuality(qualities.offsetQuality(quality, 1)) }
            )
        }

        // Drawn after the row, so it paints over the labels; it only draws, and taps and drags
        // still reach the content beneath.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Five small dark dots with faint outlines sit 9dp from the top at 15.5%, 32.5%,
            // 49.5%, 66.5% and 83.5% of the width.
            repeat(5) { index ->
                val x = size.width * (0.155f + index * 0.17f)
                drawCircle(Color.Black.copy(alpha = 0.58f), radius = 2.3.dp.toPx(), center = Offset(x, 9.dp.toPx()))
                drawCircle(Color.White.copy(alpha = 0.055f), radius = 2.3.dp.toPx(), center = Offset(x, 9.dp.toPx()), style = Stroke(width = 0.6.dp.toPx()))
            }
            // A thin light line just under the top edge gives the panel a highlighted rim.
            drawLine(
                color = Color.White.copy(alpha = 0.13f),
                start = Offset(0f, 0.7.dp.toPx()),
                end = Offset(size.width, 0.7.dp.toPx()),
                strokeWidth = 0.75.dp.toPx()
            )
        }

        // The menu is anchored to the outer box, so it opens against the whole panel rather than
        // the tapped label.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false }
        ) {
            // Each category starts with a disabled, non-clickable header item.
            ChordCategory.entries.forEach { category ->
                DropdownMenuItem(
                    enabled = false,
                    text = {
                        Text(
                            category.title,
                            color = HarmonettaColors.brass,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    },
                    onClick = {}
                )
                // A category with no matching qualities shows only its header.
                qualities.filter { it.category == category }.forEach { item ->
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The fixed 58dp width lines the short names up in a column, so
                                // the long labels start at the same place.
                                Text(item.shortName, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.width(58.dp))
                                Text(item.label, fontSize = 12.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        },
                        onClick = {
                            onQuality(item)
                            menuOpen = false
                        }
                    )
                }
            }
        }
    }
}

/*
 * Holds the chord quality stepping logic and the arrow control that triggers it. The control only
 * reports taps through onClick, so the caller decides which offset to apply and updates the chosen
 * quality.
 */
// Steps through the chord qualities, wrapping around at both ends.
private fun EnumEntries<ChordQuality>.offsetQuality(quality: ChordQuality, offset: Int): ChordQuality {
    val index = indexOf(quality)
    // floorMod keeps the result non-negative, so with five qualities, index 0 and offset -1 give
    // 4, the last entry, where plain % would give -1.
    return this[Math.floorMod(index + offset, size)]
}

@Composable
private fun ChordStep(next: Boolean, controlHeight: Dp, onClick: () -> Unit) {
    // The tap area spans 38dp by the caller's height, much larger than the 19dp arrow it centres.
    Box(
        Modifier
            .width(38.dp)
            .height(controlHeight)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // next picks the right arrow, otherwise the left.
        Icon(
            if (next) Icons.Filled.KeyboardArrowRight else Icons.Filled.KeyboardArrowLeft,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = HarmonettaColors.brass
        )
    }
}

/*
 * Draws a fixed legend strip for the map: a pentagon icon beside "Key = note", a filled circle
 * beside "Junction = chord", then two one-line captions about major and minor shapes and tapping.
 * It takes no parameters and holds no state, and it takes every color from HarmonettaColors.
 */
@Composable
private fun InstructionStrip() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // Puts the two legend entries side by side, 15dp apart, and the parent Column centers them
        // as a group.
        Row(horizontalArrangement = Arrangement.spacedBy(15.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Pentagon, null, modifier = Modifier.size(15.dp), tint = HarmonettaColors.secondary)
                // Leading spaces in the string, not padding, set the gap between each label and
                // its symbol.
                Text("  Key = note", color = HarmonettaColors.secondary, fontSize = 11.sp)
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // A 14dp circle filled by background stands in for an icon.
                Box(Modifier.size(14.dp).background(HarmonettaColors.secondary, CircleShape))
                Text("  Junction = chord", color = HarmonettaColors.secondary, fontSize = 11.sp)
            }
        }
        // With maxLines = 1 at 9sp, each caption stays on a single line.
        Text(
            "Recessed junctions = major  ·  Raised pick corners = minor",
            color = HarmonettaColors.secondary, fontSize = 9.sp, textAlign = TextAlign.Center, maxLines = 1
        )
        Text(
            "Tap any junction to move this chord to its nearest shape",
            color = HarmonettaColors.brass.copy(alpha = .86f), fontSize = 9.sp, textAlign = TextAlign.Center, maxLines = 1
        )
    }
}

/*
 * Builds the chord-shape navigator panel as a stateless composable: the caller passes in the
 * chord, the current voicing, the shape count and the last-played text, and every tap goes back
 * out through the three callbacks. The compact flag only tightens padding and spacing, so the same
 * layout fits smaller space.
 */
// Voicing navigator: the previous and next shape controls, the browse area with the chord
// name and the voicing summary, and the line of the last played chord.
@Composable
private fun VoicingNavigator(
    chord: ChordSelection,
    voicing: HarmonettaVoicing?,
    count: Int,
    noteStyle: NoteNameStyle,
    lastPlayed: String,
    compact: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onBrowse: () -> Unit,
) {
    // Compact mode uses 8dp vertical padding and 4dp spacing instead of 11dp and 6dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .instrumentPanel()
            .padding(horizontal = 14.dp, vertical = if (compact) 8.dp else 11.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clickable comes before the padding, so the whole 44dp square takes taps while
            // the arrow is drawn in the inner 26dp (44 minus 9 on each side).
            Icon(
                Icons.Default.KeyboardArrowLeft,
                "Previous shape",
                Modifier.size(44.dp).clickable(onClick = onPrevious).padding(9.dp),
                HarmonettaColors.brass,
            )
            // The weight gives this column all the width left between the two 44dp arrows, and a
            // tap anywhere in it, on the name or the summary, calls onBrowse.
            Column(
                Modifier.weight(1f).clickable(onClick = onBrowse),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    chord.displayName(noteStyle),
                    color = HarmonettaColors.text,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // With no voicing, the summary and the browse hint are both left out, but the
                // column still calls onBrowse when tapped.
                if (voicing == null) {
                    Text("No shape found", color = HarmonettaColors.secondary, fontSize = 12.sp)
                } else {
                    // The touch count sets the word form, so a count of 1 reads "1 touch" and a
                    // count of 3 reads "3 touches".
                    val touches = HarmonettaLayout.touchCount(voicing)
                    // The summary is kept to one line so the panel height does not change from
                    // shape to shape.
                    Text(
                        "${HarmonettaLayout.locationLabel(voicing)}  ·  " +
                            "$touches ${if (touches == 1) "touch" else "touches"}  ·  " +
                            "${HarmonettaLayout.pitchesFor(voicing).size} notes",
                        color = HarmonettaColors.secondary,
                        fontSize = 9.sp,
                        maxLines = 1,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Layers,
                            null,
                            Modifier.size(11.dp),
                            HarmonettaColors.brass.copy(alpha = 0.82f),
                        )
                        Text(
                            "  Browse $count shapes",
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = HarmonettaColors.brass.copy(alpha = 0.82f),
                            letterSpacing = 0.35.sp,
                        )
                    }
                }
            }
            // This control is sized like the left arrow, which keeps the browse column centred
            // between them.
            Icon(
                Icons.Default.KeyboardArrowRight,
                "Next shape",
                Modifier.size(44.dp).clickable(onClick = onNext).padding(9.dp),
                HarmonettaColors.brass,
            )
        }
        // A long last-played line is cut to one line with an ellipsis, so it never pushes the
        // panel taller.
        Text(
            lastPlayed,
            color = HarmonettaColors.secondary,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/*
 * Draws a one-row chord navigator for landscape layouts: arrow icons on each side step through
 * voicing shapes, and the centre text shows the chord name and where the current shape sits. It
 * keeps no state of its own, so every tap is handed to the caller's onPrevious, onNext or onBrowse
 * callback. The instrumentPanel modifier supplies the panel's background and border.
 */
/**
 * count is only shown when voicing is non-null, so a count with no matching shape is never
 * displayed.
 */
@Composable
private fun CompactLandscapeNavigator(
    chord: ChordSelection,
    voicing: HarmonettaVoicing?,
    count: Int,
    noteStyle: NoteNameStyle,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onBrowse: () -> Unit
) {
    // instrumentPanel comes before padding, so the background and border cover the full 56dp row
    // while the content is inset 4dp on each side.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .instrumentPanel()
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // clickable sits between size and padding, so the whole 36dp box takes taps while the
        // glyph is drawn 24dp wide (36 minus 2 × 6).
        Icon(
            imageVector = Icons.Filled.KeyboardArrowLeft,
            contentDescription = "Previous shape",
            tint = HarmonettaColors.brass,
            modifier = Modifier
                .size(36.dp)
                .clickable(onClick = onPrevious)
                .padding(6.dp)
        )
        // weight(1f) gives the column all the width left after the two 36dp arrows, making the
        // whole text area one target that opens browsing.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onBrowse),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Single-line ellipsis keeps both lines within 17sp + 11sp = 28sp, so long chord names
            // can't grow past the fixed 56dp height.
            Text(
                text = chord.displayName(noteStyle),
                color = HarmonettaColors.text,
                fontSize = 14.sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // With no voicing, the location label and shape count are replaced by a plain fallback
            // message.
            Text(
                text = voicing?.let {
                    "${HarmonettaLayout.locationLabel(it)}  ·  Browse $count shapes"
                } ?: "No shape found",
                color = HarmonettaColors.brass,
                fontSize = 8.sp,
                lineHeight = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Mirrors the left arrow, with the same inset and hit area.
        Icon(
            imageVector = Icons.Filled.KeyboardArrowRight,
            contentDescription = "Next shape",
            tint = HarmonettaColors.brass,
            modifier = Modifier
                .size(36.dp)
                .clickable(onClick = onNext)
                .padding(6.dp)
        )
    }
}

// Translucent rounded panel with a hairline border.
internal fun Modifier.instrumentPanel(): Modifier =
    background(HarmonettaColors.panel.copy(alpha = 0.94f), RoundedCornerShape(24.dp))
        .border(1.dp, HarmonettaColors.hairline, RoundedCornerShape(24.dp))
