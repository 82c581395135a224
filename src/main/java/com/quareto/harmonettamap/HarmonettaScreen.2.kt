/*
 * Private helpers for the Harmonetta screen that read and write Compose MutableState holders and
 * drive a TonePlayer in two modes, single chord playback and Free Play. Each state holder has a
 * plain get/set pair, and every other function in the file goes through those pairs. The Free Play
 * functions keep three pieces of state in step: touched key ids, base MIDI notes and an octave
 * offset. The player sounds the base notes shifted by that offset. The chord functions store the
 * selected chord and voicing index, start playback and write a status line into lastPlayedLabel.
 */
package com.quareto.harmonettamap

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Each getter/setter pair only unwraps or assigns `.value`, so a write here triggers recomposition
 * of anything reading the same state.
 */
private fun getNoteStyle(noteStyle: MutableState<NoteNameStyle>): NoteNameStyle = noteStyle.value

private fun setNoteStyle(noteStyle: MutableState<NoteNameStyle>, value: NoteNameStyle) {
    noteStyle.value = value
}

private fun getKeyboardNoteStyle(keyboardNoteStyle: MutableState<NoteNameStyle>): NoteNameStyle = keyboardNoteStyle.value

private fun setKeyboardNoteStyle(keyboardNoteStyle: MutableState<NoteNameStyle>, value: NoteNameStyle) {
    keyboardNoteStyle.value = value
}

private fun getChord(chord: MutableState<ChordSelection>): ChordSelection = chord.value

private fun setChord(chord: MutableState<ChordSelection>, value: ChordSelection) {
    chord.value = value
}

private fun getVoicingIndex(voicingIndex: MutableState<Int>): Int = voicingIndex.value

private fun setVoicingIndex(voicingIndex: MutableState<Int>, value: Int) {
    voicingIndex.value = value
}

private fun getPlayingKeyId(playingKeyId: MutableState<Int?>): Int? = playingKeyId.value

private fun setPlayingKeyId(playingKeyId: MutableState<Int?>, value: Int?) {
    playingKeyId.value = value
}

private fun getFreePlayMode(freePlayMode: MutableState<Boolean>): Boolean = freePlayMode.value

private fun setFreePlayMode(freePlayMode: MutableState<Boolean>, value: Boolean) {
    freePlayMode.value = value
}

private fun getFreePlayKeyIds(freePlayKeyIds: MutableState<Set<Int>>): Set<Int> = freePlayKeyIds.value

private fun setFreePlayKeyIds(freePlayKeyIds: MutableState<Set<Int>>, value: Set<Int>) {
    freePlayKeyIds.value = value
}

private fun getFreePlayBaseMidis(freePlayBaseMidis: MutableState<Set<Int>>): Set<Int> = freePlayBaseMidis.value

private fun setFreePlayBaseMidis(freePlayBaseMidis: MutableState<Set<Int>>, value: Set<Int>) {
    freePlayBaseMidis.value = value
}

private fun getFreePlayOctaveOffset(freePlayOctaveOffset: MutableState<Int>): Int = freePlayOctaveOffset.value

private fun setFreePlayOctaveOffset(freePlayOctaveOffset: MutableState<Int>, value: Int) {
    freePlayOctaveOffset.value = value
}

private fun getFreePlayExpanded(freePlayExpanded: MutableState<Boolean>): Boolean = freePlayExpanded.value

private fun setFreePlayExpanded(freePlayExpanded: MutableState<Boolean>, value: Boolean) {
    freePlayExpanded.value = value
}

private fun getLastPlayedLabel(lastPlayedLabel: MutableState<String>): String = lastPlayedLabel.value

private fun setLastPlayedLabel(lastPlayedLabel: MutableState<String>, value: String) {
    lastPlayedLabel.value = value
}

private fun getShowBrowser(showBrowser: MutableState<Boolean>): Boolean = showBrowser.value

private fun setShowBrowser(showBrowser: MutableState<Boolean>, value: Boolean) {
    showBrowser.value = value
}

private fun getShowScalePlayer(showScalePlayer: MutableState<Boolean>): Boolean = showScalePlayer.value

private fun setShowScalePlayer(showScalePlayer: MutableState<Boolean>, value: Boolean) {
    showScalePlayer.value = value
}

private fun getShowSupport(showSupport: MutableState<Boolean>): Boolean = showSupport.value

private fun setShowSupport(showSupport: MutableState<Boolean>, value: Boolean) {
    showSupport.value = value
}

private fun getShowSongs(showSongs: MutableState<Boolean>): Boolean = showSongs.value

private fun setShowSongs(showSongs: MutableState<Boolean>, value: Boolean) {
    showSongs.value = value
}

/**
 * The stored Job is only read and written through this pair.
 */
private fun getHighlightJob(highlightJob: MutableState<Job?>): Job? = highlightJob.value

private fun setHighlightJob(highlightJob: MutableState<Job?>, value: Job?) {
    highlightJob.value = value
}

/**
 * Resets both touch sets and silences every Free Play note, so the player never keeps sounding
 * notes from earlier touches.
 */
private fun clearFreePlayTouches(
    player: TonePlayer,
    freePlayKeyIds: MutableState<Set<Int>>,
    freePlayBaseMidis: MutableState<Set<Int>>,
) {
    setFreePlayKeyIds(freePlayKeyIds, emptySet())
    setFreePlayBaseMidis(freePlayBaseMidis, emptySet())
    // The player is cleared last, after the screen state already shows no touches.
    player.freePlayNotes = emptySet()
}

/**
 * Takes the full current touch set, not a change, and replaces the stored sets with it.
 */
private fun updateFreePlayTouches(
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
    if (!getFreePlayMode(freePlayMode)) return
    // An unchanged touch set returns early, so repeated gesture events neither resend notes nor
    // rewrite the label.
    if (getFreePlayKeyIds(freePlayKeyIds) == ids && getFreePlayBaseMidis(freePlayBaseMidis) == midis) return
    setFreePlayKeyIds(freePlayKeyIds, ids)
    setFreePlayBaseMidis(freePlayBaseMidis, midis)
    val offset = getFreePlayOctaveOffset(freePlayOctaveOffset)
    // The player gets shifted pitches while the stored set keeps base notes. For example, offset
    // 12 and midis {60, 64} send {72, 76} to the player.
    player.freePlayNotes = midis.map { it + offset }.toSet()
    // With an empty set the label shows the hint again; otherwise it shows a count, such as 1 note
    // or 3 notes.
    setLastPlayedLabel(
        lastPlayedLabel,
        if (midis.isEmpty()) "Hold keys or junctions to play" else
            "Free Play  ·  ${midis.size} ${if (midis.size == 1) "note" else "notes"}",
    )
}

/**
 * Changes the octave shift and re-voices the notes that are already held, without any new touch.
 */
private fun setFreePlayPitch(
    player: TonePlayer,
    freePlayOctaveOffset: MutableState<Int>,
    freePlayBaseMidis: MutableState<Set<Int>>,
    offset: Int,
) {
    // An unchanged offset returns early and leaves the player alone.
    if (getFreePlayOctaveOffset(freePlayOctaveOffset) == offset) return
    setFreePlayOctaveOffset(freePlayOctaveOffset, offset)
    // Re-applies the offset to the stored base notes, so holding {60} while moving to offset -12
    // makes the player sound {48}.
    player.freePlayNotes = getFreePlayBaseMidis(freePlayBaseMidis).map { it + offset }.toSet()
}

/**
 * Flips the mode and always clears Free Play touches first, so no notes carry over between modes.
 */
private fun toggleFreePlay(
    player: TonePlayer,
    freePlayMode: MutableState<Boolean>,
    freePlayKeyIds: MutableState<Set<Int>>,
    freePlayBaseMidis: MutableState<Set<Int>>,
    playingKeyId: MutableState<Int?>,
    lastPlayedLabel: MutableState<String>,
    freePlayExpanded: MutableState<Boolean>,
) {
    setFreePlayMode(freePlayMode, !getFreePlayMode(freePlayMode))
    clearFreePlayTouches(player, freePlayKeyIds, freePlayBaseMidis)
    if (getFreePlayMode(freePlayMode)) {
        // On entering Free Play, chord playback is stopped and the playing key is cleared before
        // the Free Play panel is expanded.
        player.stop()
        setPlayingKeyId(playingKeyId, null)
        setLastPlayedLabel(lastPlayedLabel, "Hold keys or junctions to play")
        setFreePlayExpanded(freePlayExpanded, true)
    } else {
        setLastPlayedLabel(lastPlayedLabel, "Tap a key or shared corner")
    }
}

/**
 * Sounds the chord and writes the status label. The voicing only supplies pitch names for the
 * label when no label is passed in.
 */
private fun playVoicing(
    player: TonePlayer,
    chord: MutableState<ChordSelection>,
    noteStyle: MutableState<NoteNameStyle>,
    lastPlayedLabel: MutableState<String>,
    voicing: HarmonettaVoicing?,
    label: String? = null,
    playbackChord: ChordSelection = getChord(chord),
) {
    val pitches = HarmonettaLayout.pitchesFor(voicing)
    // The player plays the chord itself, not the voicing's pitches. playbackChord defaults to the
    // chord state as read when the call is made.
    player.play(playbackChord)
    setLastPlayedLabel(
        lastPlayedLabel,
        label ?: pitches.joinToString("  ·  ") { it.displayName(getNoteStyle(noteStyle), true) },
    )
}

/**
 * Sets a new chord and picks a voicing for it. With an anchor it uses the closest voicing; without
 * one it uses index 0. It then plays the chord.
 */
private fun applyChord(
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
    setChord(chord, next)
    // The stored index is kept at 0 or above. getOrNull below still gets the raw index, so an
    // empty list or an out-of-range index passes a null voicing.
    setVoicingIndex(voicingIndex, nextIndex.coerceAtLeast(0))
    // Only moves made with an anchor get the "nearest shape" label. Otherwise the label is built
    // from the voicing's pitch names.
    val label = if (anchor != null) "Moved to ${next.displayName(getNoteStyle(noteStyle))}  ·  nearest shape" else null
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
