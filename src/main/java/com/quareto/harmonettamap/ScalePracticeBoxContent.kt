/*
 * Lays out the scale-practice screen inside a BoxWithConstraints and picks a side-by-side or a
 * stacked arrangement from the space available. The class owns no state: selection, playback job,
 * playing pitch, audio mode, menu flags and tempo arrive as holders from the caller. They are read
 * here and changed through callback objects built from those same holders. Each composition builds
 * a text path from the scale's intervals. It then places a header, key and scale pickers, a
 * keyboard, a summary and playback controls in one of two orders.
 */
package com.quareto.harmonettamap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * All reads and callbacks go through the holders passed in, so any change made from this content
 * shows wherever the caller reads those same holders.
 */
internal class ScalePracticeBoxContent(
    private val root: PitchClass,
    private val noteStyle: NoteNameStyle,
    private val selectedScale: MutableState<HarmonettaScale>,
    private val player: TonePlayer,
    private val playbackJob: MutableState<Job?>,
    private val playingPitch: MutableState<PitchClass?>,
    private val audioMode: MutableState<ScaleAudioMode>,
    private val soundMenu: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val tempo: MutableFloatState,
    private val keyboardNoteStyle: NoteNameStyle,
    private val tempoDialog: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val onRoot: (PitchClass) -> Unit
) {
    /**
     * Written as an extension on BoxWithConstraintsScope so the layout can read maxWidth and
     * maxHeight of the enclosing box.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
    // Heights under 700dp tighten margins and spacing; a box 640dp tall gets 10dp of horizontal
    // and 6dp of vertical outer padding.
    val short = maxHeight < 700.dp
    // A square box does not count as wide and gets the stacked layout.
    val wide = maxWidth > maxHeight
    // Takes 38% of the width, kept within 310 to 360dp: an 800dp-wide box gives 304dp, raised to
    // 310dp, and 1000dp gives 380dp, capped at 360dp.
    val sidePanelWidth = (maxWidth * 0.38f).coerceIn(310.dp, 360.dp)
    val margin = if (short) 10.dp else 14.dp
    val modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = margin, vertical = if (short) 6.dp else 10.dp)
    // Only the label transform is remembered; the interval list follows the current scale.
    val labelTransform = remember(
        root,
        noteStyle
    ) {
        NoteNameSummary(root, noteStyle)
    }
    // Joins the interval labels with spaced dots and appends the octave and return legs, so a
    // three-interval scale yields five dot-separated parts.
    val path = selectedScale.value.intervals.joinToString(separator = "  ·  ", transform = labelTransform) + "  ·  octave  ·  back down"
    // Built on every composition and shared by both layouts, so either arrangement drives the same
    // playback and mode state.
    val onSoundSelect = AudioModeSelected(player, playbackJob, playingPitch, audioMode, soundMenu)
    // Remembered so the keyboard keeps one tap handler while the playing pitch recomposes it.
    val onPlayNote = remember(playbackJob) { StopPlaybackAction(player, playbackJob, playingPitch) }
    val onPlay = TogglePlayback(
        playbackJob,
        root,
        scope,
        player,
        playingPitch,
        selectedScale,
        audioMode,
        tempo
    )
    if (wide) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The side panel has a fixed width and holds the controls, while the keyboard takes
            // the remaining row width through weight(1f).
            Column(
                modifier = Modifier
                    .width(sidePanelWidth)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start
            ) {
                ScaleHeader(
                    onBack = headerDismiss(onDismiss, player, playbackJob, playingPitch)
                )
                MechanicalKeyPicker(
                    root = root,
                    noteStyle = noteStyle,
                    onRoot = ScalePitchSelected(onRoot, player, playbackJob, playingPitch)
                )
                MechanicalScalePicker(selected = selectedScale.value, onSelect = ScaleSelected(player, playbackJob, playingPitch, selectedScale))
                // Absorbs all leftover height, so the summary and playback controls sit at the
                // bottom of the side panel.
                Spacer(Modifier.weight(1f))
                ScaleSummary(label = path)
                // The menu and tempo-dialog callbacks are remembered against their holders, so the
                // same lambda is reused for as long as the holder object does not change.
                ScalePlaybackControls(
                    mode = audioMode.value,
                    tempoValue = tempo.floatValue,
                    playing = playbackJob.value != null,
                    soundMenuOpen = soundMenu.value,
                    onSoundMenuChange = remember(soundMenu) { SoundMenuToggle(soundMenu) },
                    onSelectMode = onSoundSelect,
                    onOpenTempoDialog = remember(tempoDialog) { OpenTempoDialog(tempoDialog) },
                    onTogglePlayback = onPlay
                )
            }
            // Padding is chained after instrumentPanel, so it falls inside whatever that
            // modifier adds.
            ScaleKeyboard(
                root = root,
                noteStyle = keyboardNoteStyle,
                selectedScale = selectedScale.value,
                playingPitch = playingPitch.value,
                player = player,
                onPlayNote = onPlayNote,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .instrumentPanel()
                    .padding(5.dp)
            )
        }
        // Ends the composable here; without it the stacked Column below would also be emitted
        // after the Row.
        return
    }
    // The stacked layout puts the keyboard between the pickers and the summary, and its weight(1f)
    // gives it whatever height the other rows leave.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(if (short) 7.dp else 10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        ScaleHeader(
            onBack = headerDismiss(onDismiss, player, playbackJob, playingPitch)
        )
        MechanicalKeyPicker(
            root = root,
            noteStyle = noteStyle,
            onRoot = ScalePitchSelected(onRoot, player, playbackJob, playingPitch)
        )
        MechanicalScalePicker(selected = selectedScale.value, onSelect = ScaleSelected(player, playbackJob, playingPitch, selectedScale))
        ScaleKeyboard(
            root = root,
            noteStyle = keyboardNoteStyle,
            selectedScale = selectedScale.value,
            playingPitch = playingPitch.value,
            player = player,
            onPlayNote = onPlayNote,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .instrumentPanel()
                .padding(if (short) 5.dp else 8.dp)
        )
        ScaleSummary(label = path)
        ScalePlaybackControls(
            mode = audioMode.value,
            tempoValue = tempo.floatValue,
            playing = playbackJob.value != null,
            soundMenuOpen = soundMenu.value,
            onSoundMenuChange = remember(soundMenu) { SoundMenuToggle(soundMenu) },
            onSelectMode = onSoundSelect,
            onOpenTempoDialog = remember(tempoDialog) { OpenTempoDialog(tempoDialog) },
            onTogglePlayback = onPlay
        )
    }
    }
}
