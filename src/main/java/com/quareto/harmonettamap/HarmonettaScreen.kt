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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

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
    var chord = remember { mutableStateOf(ChordSelection()) }
    var voicingIndex = remember { mutableStateOf(0) }
    var playingKey = remember { mutableStateOf<Int?>(null) }
    var freePlayMode = remember { mutableStateOf(false) }
    var freePlayKeys = remember { mutableStateOf(setOf<Int>()) }
    var freePlayBaseMidis = remember { mutableStateOf(setOf<Int>()) }
    // Free play starts with an offset of 12; setFreePlayPitch changes it and FreePlayControls and
    // the expanded view show it.
    var freePlayOctaveOffset = remember { mutableStateOf(12) }
    var freePlayExpanded = remember { mutableStateOf(false) }
    // This same prompt is written back whenever free play is exited, so it is the resting text of
    // the label.
    var lastPlayedLabel = remember { mutableStateOf("Tap a key or shared corner") }
    var showBrowser = remember { mutableStateOf(false) }
    var showScalePlayer = remember { mutableStateOf(false) }
    var showSupport = remember { mutableStateOf(false) }
    var showSongs = remember { mutableStateOf(false) }
    // One TonePlayer is shared by the keyboard, song library, scale practice and free play for the
    // whole lifetime of this composition.
    var player = remember { TonePlayer() }
    val songStore = remember(context) { SongLibraryStore(context) }
    var scope = rememberCoroutineScope()
    // Holds the Job that playKey is given with scope, so the state outlives a single tap handler.
    var highlightJob = remember { mutableStateOf<Job?>(null) }
    var currentChord = readChord(chord)
    // Keyed on the chord value, so the voicing list is recomputed only when the selected chord
    // actually changes, not on every recomposition.
    val voicings = remember(currentChord) { HarmonettaLayout.voicings(currentChord) }
    // Clamps a stored index that no longer fits, e.g. index 5 with 3 voicings gives 2. With no
    // voicings, lastIndex is -1, maxOf makes the range 0..0, and index is 0.
    val index = readVoicingIndex(voicingIndex).coerceIn(0, maxOf(0, voicings.lastIndex))
    // getOrNull makes selected null when the list is empty, and every consumer below must accept a
    // null voicing.
    var selected = voicings.getOrNull(index)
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
    // The expanded view also replaces the screen. Its onClear empties the touches and collapses it
    // but keeps free-play mode on. onExit also turns the mode off and restores the resting label.
    if (readFreePlayExpanded(freePlayExpanded)) {
        ExpandedFreePlayScreen(
            chord = readChord(chord),
            noteStyle = readKeyboardNoteStyle(keyboardNoteStyle),
            labels = FreePlayChordRecognition.nameFor(readFreePlayBaseMidis(freePlayBaseMidis), readNoteStyle(noteStyle)),
            activeKeys = readFreePlayKeyIds(freePlayKeys),
            octaveOffset = readFreePlayOctaveOffset(freePlayOctaveOffset),
            onChange = { a, b -> updateFreePlayTouches(player, freePlayMode, freePlayKeys, freePlayBaseMidis, freePlayOctaveOffset, lastPlayedLabel, a, b) },
            onPitch = { setFreePlayPitch(player, freePlayOctaveOffset, freePlayBaseMidis, it) },
            onClear = {
                clearFreePlayTouches(player, freePlayKeys, freePlayBaseMidis)
                writeFreePlayExpanded(freePlayExpanded, false)
            },
            onExit = {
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
        val compactHeight = this.maxHeight < 700.dp
        val landscape = this.maxWidth > this.maxHeight
        // The side rail is 38% of the width, kept within 310–360dp: 900dp wide gives 342dp, 700dp
        // gives 266dp raised to 310dp, and 1000dp gives 380dp cut to 360dp.
        val landscapeRail = (this.maxWidth * 0.38f).coerceIn(310.dp, 360.dp)
        val horizontalPadding = if (compactHeight) 10.dp else 14.dp
        val verticalSpacing = if (compactHeight) 7.dp else 10.dp
        val screenContentModifier = Modifier
            .fillMaxSize()
            .padding(horizontal = horizontalPadding, vertical = if (compactHeight) 5.dp else 8.dp)
        if (landscape) {
            // These three thresholds pick the rail's arrangement. Height 300dp is short and
            // stacked, 200dp is short only, and 150dp is short and ultraShort, which never counts
            // as stacked because 260dp is the lower bound.
            val shortHeight = this.maxHeight < 360.dp
            val ultraShort = this.maxHeight < 180.dp
            val stackedLandscape = this.maxHeight >= 260.dp && this.maxHeight < 700.dp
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
            // bass forces DOM7, and clearing it restores MAJOR. Clear resets the chord and stops
            // sound but leaves the index as it is.
            MainTopControls(
                noteStyle = readNoteStyle(noteStyle),
                keyboardNoteStyle = readKeyboardNoteStyle(keyboardNoteStyle),
                chord = readChord(chord),
                voicing = selected,
                onNoteStyle = setDisplayStyle,
                onKeyboardNoteStyle = setKeyboardStyle,
                onSongs = { writeShowSongs(showSongs, true) },
                onScalePlayer = { writeShowScalePlayer(showScalePlayer, true) },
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
                    writeChord(chord, readChord(chord).copy(bass = it, quality = if (it == null) ChordQuality.MAJOR else ChordQuality.DOM7))
                    writeVoicingIndex(voicingIndex, 0)
                    playVoicing(player, chord, noteStyle, lastPlayedLabel, HarmonettaLayout.voicings(readChord(chord)).firstOrNull() ?: return@MainTopControls)
                },
                onClear = {
                    writeChord(chord, ChordSelection())
                    player.stop()
                },
                compact = shortHeight,
                condensedShortSideRail = stackedLandscape,
                modifier = if (stackedLandscape) Modifier.weight(1f) else Modifier
            )
            // The spacer pushes the navigator to the bottom of the rail. It is skipped when the
            // rail scrolls, and when stacked, because then the top controls take the leftover
            // height instead.
            if (!ultraShort && !stackedLandscape) {
                Spacer(Modifier.weight(1f))
            }
            // In free play this onClear only empties the touches and collapses the expanded view;
            // the keyboard's onFreeClear is what leaves the mode.
            if (readFreePlayMode(freePlayMode)) {
                FreePlayControls(
                    octave = readFreePlayOctaveOffset(freePlayOctaveOffset),
                    recognizedName = FreePlayChordRecognition.nameFor(readFreePlayBaseMidis(freePlayBaseMidis), readNoteStyle(noteStyle)),
                    onOctave = { setFreePlayPitch(player, freePlayOctaveOffset, freePlayBaseMidis, it) },
                    onClear = { clearFreePlayTouches(player, freePlayKeys, freePlayBaseMidis); freePlayExpanded.value = false }
                )
            } else if (shortHeight) {
                // Short landscape heights get the compact navigator, which has no active-label
                // slot. Browsing opens only when there is at least one voicing to browse.
                CompactLandscapeNavigator(
                    chord = readChord(chord),
                    voicing = selected,
                    total = voicings.size,
                    noteStyle = readNoteStyle(noteStyle),
                    onPrevious = { previousShape(voicings, voicingIndex, player, chord, noteStyle, lastPlayedLabel) },
                    onNext = { nextShape(voicings, voicingIndex, player, chord, noteStyle, lastPlayedLabel) },
                    onBrowse = { if (voicings.isNotEmpty()) writeShowBrowser(showBrowser, true) }
                )
            } else {
                VoicingNavigator(
                    chord = readChord(chord),
                    voicing = selected,
                    total = voicings.size,
                    noteStyle = readNoteStyle(noteStyle),
                    activeLabel = readLastPlayedLabel(lastPlayedLabel),
                    compact = true,
                    onPrevious = { previousShape(voicings, voicingIndex, player, chord, noteStyle, lastPlayedLabel) },
                    onNext = { nextShape(voicings, voicingIndex, player, chord, noteStyle, lastPlayedLabel) },
                    onBrowse = { if (voicings.isNotEmpty()) writeShowBrowser(showBrowser, true) }
                )
            }
                }
                // In free play activeVoicing is null, so the chosen shape is not highlighted while
                // touches are being played. onFreeClear resets everything free play touched, plus
                // the pressed key and the label.
                MainKeyboard(
                    chord = readChord(chord),
                    activeVoicing = if (readFreePlayMode(freePlayMode)) null else selected,
                    pressedKeyId = readPlayingKeyId(playingKey),
                    keyNameStyle = readKeyboardNoteStyle(keyboardNoteStyle),
                    onPlay = { key -> playKey(
                        player, scope, highlightJob, playingKey, noteStyle, lastPlayedLabel,
                        key
                    ) },
                    onCorner = { group -> playCorner(player, chord, voicingIndex, noteStyle, lastPlayedLabel, group) },
                    freePlayMode = readFreePlayMode(freePlayMode),
                    activeTouchKeyIds = readFreePlayKeyIds(freePlayKeys),
                    onMultiTouch = { ids, midis ->
                        updateFreePlayTouches(player, freePlayMode, freePlayKeys, freePlayBaseMidis, freePlayOctaveOffset, lastPlayedLabel, ids, midis) },
                    onFreeClear = {
                        clearFreePlayTouches(player, freePlayKeys, freePlayBaseMidis)
                        freePlayExpanded.value = false
                        freePlayMode.value = false
                        playingKey.value = null
                        lastPlayedLabel.value = "Tap a key or shared corner"
                    },
                    modifier = instrumentPanel(Modifier.weight(1f).fillMaxSize()).padding(6.dp),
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
                voicing = selected,
                onNoteStyle = setDisplayStyle,
                onKeyboardNoteStyle = setKeyboardStyle,
                onSongs = { writeShowSongs(showSongs, true) },
                onScalePlayer = { writeShowScalePlayer(showScalePlayer, true) },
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
                    writeChord(chord, readChord(chord).copy(bass = it, quality = if (it == null) ChordQuality.MAJOR else ChordQuality.DOM7))
                    writeVoicingIndex(voicingIndex, 0)
                    playVoicing(player, chord, noteStyle, lastPlayedLabel, HarmonettaLayout.voicings(readChord(chord)).firstOrNull() ?: return@MainTopControls)
                },
                onClear = {
                    writeChord(chord, ChordSelection())
                    player.stop()
                }
            )
            // This repeats the landscape keyboard wiring, but with fillMaxWidth and padding that
            // depends on height.
            MainKeyboard(
                chord = readChord(chord),
                activeVoicing = if (readFreePlayMode(freePlayMode)) null else selected,
                pressedKeyId = readPlayingKeyId(playingKey),
                keyNameStyle = readKeyboardNoteStyle(keyboardNoteStyle),
                onPlay = { key -> playKey(
                    player, scope, highlightJob, playingKey, noteStyle, lastPlayedLabel,
                    key
                ) },
                onCorner = { group -> playCorner(player, chord, voicingIndex, noteStyle, lastPlayedLabel, group) },
                freePlayMode = readFreePlayMode(freePlayMode),
                activeTouchKeyIds = readFreePlayKeyIds(freePlayKeys),
                onMultiTouch = { ids, midis ->
                    updateFreePlayTouches(player, freePlayMode, freePlayKeys, freePlayBaseMidis, freePlayOctaveOffset, lastPlayedLabel, ids, midis)
                },
                onFreeClear = {
                    clearFreePlayTouches(player, freePlayKeys, freePlayBaseMidis)
                    freePlayExpanded.value = false
                    freePlayMode.value = false
                    playingKey.value = null
                    lastPlayedLabel.value = "Tap a key or shared corner"
                },
                modifier = instrumentPanel(Modifier.weight(1f).fillMaxWidth()).padding(if (compactHeight) 6.dp else 9.dp)
            )
            InstructionStrip()
            if (readFreePlayMode(freePlayMode)) {
                FreePlayControls(
                    octave = readFreePlayOctaveOffset(freePlayOctaveOffset),
                    recognizedName = FreePlayChordRecognition.nameFor(readFreePlayBaseMidis(freePlayBaseMidis), readNoteStyle(noteStyle)),
                    onOctave = { setFreePlayPitch(player, freePlayOctaveOffset, freePlayBaseMidis, it) },
                    onClear = { clearFreePlayTouches(player, freePlayKeys, freePlayBaseMidis); freePlayExpanded.value = false }
                )
            } else {
                // In portrait the navigator is compact only on heights below 700dp, while the
                // landscape rail always passes true.
                VoicingNavigator(
                    chord = readChord(chord),
                    voicing = selected,
                    total = voicings.size,
                    noteStyle = readNoteStyle(noteStyle),
                    activeLabel = readLastPlayedLabel(lastPlayedLabel),
                    compact = compactHeight,
                    onPrevious = { previousShape(voicings, voicingIndex, player, chord, noteStyle, lastPlayedLabel) },
                    onNext = { nextShape(voicings, voicingIndex, player, chord, noteStyle, lastPlayedLabel) },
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
