/*
 * The scale-practice screen: it holds the practice state, covers the main screen with
 * ScalePracticeBoxContent and shows the tempo dialog. Here too are the pieces that content places
 * (header, scale picker, summary, playback controls, keyboard) and the playback itself: playScale
 * plays the scale up, the octave and back down on the shared player, one note a beat, lighting each
 * pitch as it sounds, and stopPlayback ends it. The shared player is only stopped, never released.
 */
package com.quareto.harmonettamap

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * All practice state lives here in remembered states with no keys. It survives recomposition and a
 * new root from the caller, but is lost when the screen leaves composition. Root itself is never
 * stored here and changes only through onRoot. The player, the job and the lit pitch are handed on
 * together to each tempo action and to the back handler.
 */
@Composable
fun ScalePracticeScreen(
    root: PitchClass,
    noteStyle: NoteNameStyle,
    keyboardNoteStyle: NoteNameStyle,
    player: TonePlayer,
    onRoot: (PitchClass) -> Unit,
    onDismiss: () -> Unit
) {
    // Starts on the first entry of HarmonettaScale.all. The picker replaces it with a neighbour or
    // with a menu choice.
    val selectedScale = remember { mutableStateOf(HarmonettaScale.all.first()) }
    // Non-null while a scale run is under way. playScale sets it, and either the run's own end or
    // stopPlayback clears it.
    val playbackJob = remember { mutableStateOf<Job?>(null) }
    // The pitch lit on the keyboard during a run, or null when no run is sounding.
    val playingPitch = remember { mutableStateOf<PitchClass?>(null) }
    // playScale reads it again on each note, so switching mode mid-run takes effect from the next
    // note.
    val audioMode = remember { mutableStateOf(ScaleAudioMode.NOTES) }
    val soundMenu = remember { mutableStateOf(false) }
    val tempoDialog = remember { mutableStateOf(false) }
    // Kept as a float so the Slider can hold it directly. At 90 BPM each note lasts 60 000 / 90,
    // about 666 ms.
    val tempo = remember { mutableFloatStateOf(90f) }
    // The scope is tied to this composition, so leaving the composition cancels a running
    // playScale coroutine along with it.
    val scope = rememberCoroutineScope()
    // System back leaves the way the header's back control does.
    BackHandler(onBack = headerDismiss(onDismiss, player, playbackJob, playingPitch))
    // The empty pointerInput makes the screen the target of every touch on it, so none falls
    // through to the main screen below.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(HarmonettaColors.background).pointerInput(Unit) {}.safeDrawingPadding()
    ) {
        // Every state is handed to ScalePracticeBoxContent by position, so this argument order
        // must follow its constructor. Its Content draws the layout within the box.
        with(
            ScalePracticeBoxContent(
                root, noteStyle, selectedScale, player, playbackJob, playingPitch, audioMode, soundMenu,
                scope, tempo, keyboardNoteStyle, tempoDialog, onDismiss, onRoot
            )
        ) { Content() }
    }
    // Dismissing the dialog and pressing Done both go through CloseTempoDialog, so the dialog has
    // no separate cancel path.
    if (tempoDialog.value) {
        AlertDialog(
            onDismissRequest = CloseTempoDialog(tempoDialog),
            confirmButton = { TextButton(onClick = CloseTempoDialog(tempoDialog)) { Text("Done", color = HarmonettaColors.brass) } },
            title = { Text("Tempo") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The stored float is rounded for display, so 90.4 shows as 90 BPM.
                    Text("${tempo.floatValue.roundToInt()} BPM", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The step buttons and the slider all get the same tempo state. playScale
                        // reads it before each delay, so a change during a run sets the pace from
                        // the next note on.
                        TextButton(onClick = DecreaseTempo(player, playbackJob, playingPitch, tempo)) { Text("−", fontSize = 20.sp) }
                        // At 40–220 BPM a note lasts from 1500 ms down to 272 ms, once playScale
                        // truncates 60 000 / 220.
                        Slider(
                            value = tempo.floatValue,
                            onValueChange = TempoSliderChanged(player, playbackJob, playingPitch, tempo),
                            valueRange = 40f..220f,
                            modifier = Modifier.weight(1f)
                        )
                        TextButton(onClick = IncreaseTempo(player, playbackJob, playingPitch, tempo)) { Text("+", fontSize = 20.sp) }
                    }
                }
            },
            containerColor = HarmonettaColors.elevatedPanel,
            titleContentColor = HarmonettaColors.brass,
            textContentColor = HarmonettaColors.text
        )
    }
}

/**
 * Draws only the back arrow and the title. Any stopping of playback belongs to the onBack passed
 * in.
 */
@Composable
internal fun ScaleHeader(onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // clickable sits between size and padding, so the whole 36dp box takes the tap while the
        // arrow draws inside the 6dp inset.
        Icon(
            Icons.Filled.KeyboardArrowLeft,
            contentDescription = "Back",
            tint = HarmonettaColors.brass,
            modifier = Modifier.size(36.dp).clickable(onClick = onBack).padding(6.dp)
        )
        Text("SCALE PRACTICE", color = HarmonettaColors.brass, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
    }
}

/** The header's back action: playback stops before the screen is left. */
internal fun headerDismiss(
    onDismiss: () -> Unit,
    player: TonePlayer,
    playbackJob: MutableState<Job?>,
    playingPitch: MutableState<PitchClass?>
): () -> Unit = {
    stopPlayback(player, playbackJob, playingPitch)
    onDismiss()
}

/** The scale `steps` places from this one in HarmonettaScale.all, wrapping at both ends. */
private fun HarmonettaScale.offsetScale(steps: Int): HarmonettaScale =
    HarmonettaScale.all[Math.floorMod(HarmonettaScale.all.indexOf(this) + steps, HarmonettaScale.all.size)]

// Scale selector in the manner of MechanicalChordPicker: step buttons, a drag that steps one
// scale per 54dp (left steps forward), and a tap on the middle opens the scales grouped by group.
@Composable
fun MechanicalScalePicker(selected: HarmonettaScale, onSelect: (HarmonettaScale) -> Unit) {
    // Whether the grouped scale menu is open, kept local to the picker.
    var menuOpen by remember { mutableStateOf(false) }
    // Raw pixels dragged in the current gesture, with rightward as positive. It moves the label
    // and is reset to 0 when the drag stops.
    var dragOffset by remember { mutableStateOf(0f) }
    val density = LocalDensity.current
    val shape = RoundedCornerShape(15.dp)
    // When a drag stops, its pixels become whole scales. Dragging 120dp left gives round(120 / 54)
    // = 2 steps forward. Dragging 20dp gives 0 steps, so nothing is selected. Any drag is capped
    // at 5 steps either way.
    Box(
        Modifier.fillMaxWidth().height(50.dp).clip(shape)
            .background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.095f), HarmonettaColors.panel, Color.Black.copy(alpha = 0.72f))))
            .border(1.dp, HarmonettaColors.brass.copy(alpha = 0.34f), shape)
            .draggable(rememberDraggableState { dragOffset += it }, Orientation.Horizontal, onDragStopped = {
                val steps = (-dragOffset / with(density) { 54.dp.toPx() }).roundToInt().coerceIn(-5, 5)
                dragOffset = 0f
                if (steps != 0) onSelect(selected.offsetScale(steps))
            })
    ) {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // offsetScale wraps, so stepping back from the first scale selects the last.
            ScaleStep(false) { onSelect(selected.offsetScale(-1)) }
            Box(Modifier.width(1.dp).height(50.dp).background(HarmonettaColors.hairline))
            // The label follows the finger at about a quarter of its speed, so 100px of drag
            // shifts it 24px. It snaps back when dragOffset returns to 0.
            Column(
                Modifier.weight(1f).clickable { menuOpen = true }.offset(x = with(density) { (dragOffset * 0.24f).toDp() }),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("SCALE", color = HarmonettaColors.brass.copy(alpha = 0.72f), fontSize = 7.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp, lineHeight = 10.sp)
                Text(selected.name, color = HarmonettaColors.text, fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 21.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Box(Modifier.width(1.dp).height(50.dp).background(HarmonettaColors.hairline))
            ScaleStep(true) { onSelect(selected.offsetScale(1)) }
        }
        // groupBy keeps the groups in the order they first appear in HarmonettaScale.all and keeps
        // each group's scales in list order.
        DropdownMenu(menuOpen, { menuOpen = false }) {
            // Each group gets a disabled item as its heading, so only the scale rows respond to
            // taps.
            HarmonettaScale.all.groupBy { it.group }.forEach { (group, scales) ->
                DropdownMenuItem(enabled = false, text = { Text(group, color = HarmonettaColors.brass, fontSize = 10.sp, fontFamily = FontFamily.Monospace) }, onClick = {})
                // A choice closes the menu before it is reported, and the current scale is shown
                // in bold.
                scales.forEach { scale ->
                    DropdownMenuItem(
                        text = { Text(scale.name, fontSize = 12.sp, fontWeight = if (scale == selected) FontWeight.Bold else FontWeight.Normal, maxLines = 1) },
                        onClick = { menuOpen = false; onSelect(scale) }
                    )
                }
            }
        }
    }
}

@Composable
private fun ScaleStep(next: Boolean, onClick: () -> Unit) {
    // A 38 by 50dp tap area holds a 19dp arrow that points the way the step goes.
    Box(Modifier.width(38.dp).height(50.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(
            if (next) Icons.Filled.KeyboardArrowRight else Icons.Filled.KeyboardArrowLeft,
            contentDescription = if (next) "Next scale" else "Previous scale",
            modifier = Modifier.size(19.dp),
            tint = HarmonettaColors.brass
        )
    }
}

@Composable
internal fun ScaleSummary(label: String) {
    // Shows at most three lines, and longer text is clipped because no overflow is set.
    Text(label, Modifier.fillMaxWidth(), color = HarmonettaColors.secondary, fontSize = 12.sp, maxLines = 3)
}

// Sound-mode chip with its menu, the tempo readout (a tap opens the tempo dialog) and play/stop.
@Composable
internal fun ScalePlaybackControls(
    mode: ScaleAudioMode,
    tempoValue: Float,
    playing: Boolean,
    soundMenuOpen: Boolean,
    onSoundMenuChange: (Boolean) -> Unit,
    onSelectMode: (ScaleAudioMode) -> Unit,
    onOpenTempoDialog: () -> Unit,
    onTogglePlayback: () -> Unit
) {
    // This border is shared by the sound and tempo chips, while the play button is filled with
    // brass instead.
    val chip = Modifier.border(1.dp, HarmonettaColors.brass.copy(alpha = 0.34f), RoundedCornerShape(18.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Box anchors the sound menu to its chip.
        Box {
            Text("♪  ${mode.shortTitle}", chip.clickable { onSoundMenuChange(true) }.padding(horizontal = 12.dp, vertical = 9.dp), color = HarmonettaColors.brass, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // Picking a mode only calls onSelectMode. The menu stays open until the caller sets
            // soundMenuOpen to false.
            DropdownMenu(soundMenuOpen, { onSoundMenuChange(false) }) {
                ScaleAudioMode.entries.forEach { item ->
                    DropdownMenuItem(text = { Text(item.title, fontWeight = if (item == mode) FontWeight.Bold else FontWeight.Normal) }, onClick = { onSelectMode(item) })
                }
            }
        }
        // Shows the rounded tempo, in the same form as the dialog's readout.
        Text("${tempoValue.roundToInt()} BPM", chip.clickable(onClick = onOpenTempoDialog).padding(horizontal = 12.dp, vertical = 9.dp), color = HarmonettaColors.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Takes up the remaining width, which pushes play/stop to the right end.
        Spacer(Modifier.weight(1f))
        // The label depends only on the playing flag passed in, and the click calls the same
        // toggle in either state.
        Text(
            if (playing) "■  STOP" else "▶  PLAY",
            Modifier.background(HarmonettaColors.brass, RoundedCornerShape(18.dp)).clickable(onClick = onTogglePlayback).padding(horizontal = 16.dp, vertical = 9.dp),
            color = HarmonettaColors.background,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// The map keyboard with the scale's pitches highlighted and the playing pitch lit; a key tap
// first calls onPlayNote (which stops a running scale), then plays that key's note.
@Composable
internal fun ScaleKeyboard(
    root: PitchClass,
    noteStyle: NoteNameStyle,
    selectedScale: HarmonettaScale,
    playingPitch: PitchClass?,
    player: TonePlayer,
    onPlayNote: () -> Unit,
    modifier: Modifier
) {
    // Highlights come from pitches, not key ids. Each scale interval is transposed from root and
    // collected into a set, so intervals 0, 2, 4 on D light D, E and F♯ wherever those pitches
    // sit. No voicing or playing key is given, and corner taps are ignored.
    HarmonettaKeyboard(
        chord = ChordSelection(root),
        voicing = null,
        playingKeyId = null,
        noteStyle = noteStyle,
        onKeyTap = { key -> onPlayNote(); player.play(listOf(key.pitch)) },
        onCornerTap = {},
        modifier = modifier,
        playingPitch = playingPitch,
        highlightedPitches = selectedScale.intervals.map(root::transposed).toSet()
    )
}

/**
 * Plays the scale up from MIDI 60 + root, then the octave, then back down, one note every
 * 60 000 / tempo ms. The job is stored at once, so a second press stops it; at the end the
 * playing pitch and the job are cleared.
 */
internal fun playScale(
    root: PitchClass,
    scope: CoroutineScope,
    player: TonePlayer,
    playbackJob: MutableState<Job?>,
    playingPitch: MutableState<PitchClass?>,
    selectedScale: MutableState<HarmonettaScale>,
    audioMode: MutableState<ScaleAudioMode>,
    tempo: MutableFloatState
) {
    // The scale is read once, so choosing another scale mid-run does not change the notes. Mode
    // and tempo, by contrast, are read on every note.
    val intervals = selectedScale.value.intervals
    playbackJob.value = scope.launch {
        (intervals + 12 + intervals.reversed()).forEach { step ->
            playingPitch.value = root.transposed(step)
            // Notes start from MIDI 60 plus the root. For root D and intervals 0, 2, 4 the run is
            // 62, 64, 66, 74, 66, 64, 62.
            if (audioMode.value.playsNotes) player.playMidi(60 + root.semitone + step)
            // Depending on the mode, a beat can sound the note, the click, both or neither.
            if (audioMode.value.playsClick) player.playClick()
            // The wait follows every note, the last one included, so the final pitch stays lit for
            // a full beat before it is cleared.
            delay((60_000f / tempo.floatValue).toLong())
        }
        // These lines run only when the run finishes. On cancel, delay throws, so they are skipped
        // and stopPlayback does the clearing.
        playingPitch.value = null
        playbackJob.value = null
    }
}

/**
 * Cancels first so the loop cannot light another pitch after the pitch is cleared. With no job
 * running, it still clears the pitch and calls player.stop.
 */
internal fun stopPlayback(player: TonePlayer, playbackJob: MutableState<Job?>, playingPitch: MutableState<PitchClass?>) {
    playbackJob.value?.cancel()
    playbackJob.value = null
    playingPitch.value = null
    player.stop()
}
