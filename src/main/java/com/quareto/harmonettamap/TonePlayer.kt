/*
 * Synthesizes short chord and note tones, held free-play notes and metronome-like clicks, mixing
 * them into a single 16-bit mono 48 kHz AudioTrack stream. Public methods only edit the shared
 * voice and click lists under a lock, stamping them with the current renderedFrames count. A
 * daemon thread renders 240-frame chunks under the same lock, advances that frame clock, removes
 * finished voices, and then writes the chunk with blocking writes outside the lock. Starting a new
 * chord or note fades out everything already sounding, while free-play notes sustain until
 * setFreePlayNotes or stop releases them.
 */
package com.quareto.harmonettamap

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.concurrent.thread
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tanh

class TonePlayer {
    companion object {
        const val PLAYBACK_DURATION_MS = 950L
    }

    /**
     * A voice with heldMidi set is a free-play note that never ends on its own; any other voice
     * decays naturally over the playback duration. Setting forcedReleaseFrame starts a linear fade
     * from that frame.
     */
    private data class Voice(
        val frequencies: DoubleArray,
        val startFrame: Long,
        var forcedReleaseFrame: Long? = null,
        val heldMidi: Int? = null,
    )

    private data class ClickVoice(val startFrame: Long)

    private val sampleRate = 48_000
    private val chunkFrames = 240
    /**
     * 48000 * 950 / 1000 = 45600 frames.
     */
    private val voiceDurationFrames = sampleRate * PLAYBACK_DURATION_MS / 1000
    private val attackFrames = (sampleRate * 0.020).toLong()
    private val naturalReleaseFrames = (sampleRate * 0.220).toLong()
    private val crossfadeFrames = (sampleRate * 0.025).toLong()
    private val heldReleaseFrames = (sampleRate * 0.120).toLong()
    /**
     * The shared clock that every startFrame and release frame is measured against. It only
     * advances in whole chunks, so a new voice starts at the next 240-frame (5 ms) boundary.
     */
    private var renderedFrames = 0L
    private val lock = Any()
    private val voices = ArrayList<Voice>()
    private val clicks = ArrayList<ClickVoice>()
    private val audioTrack: AudioTrack
    private val renderThread: Thread
    @Volatile
    private var running = true

    init {
        val minimum = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(chunkFrames * Short.SIZE_BYTES)
        // The buffer is at least twice the platform minimum and at least 8 chunks, which is 240 *
        // 2 * 8 = 3840 bytes.
        val targetBuffer = max(minimum * 2, chunkFrames * Short.SIZE_BYTES * 8)

        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .setBufferSizeInBytes(targetBuffer)
            .build()
        audioTrack.play()
        renderThread = thread(
            name = "HarmonettaAudio",
            isDaemon = true
        ) { renderLoop() }
    }

    fun play(pitches: List<PitchClass>) {
        // Pitch classes are placed in the octave starting at MIDI 60, so semitone 4 becomes 64.
        val midis = pitches.distinct().sortedBy { it.semitone }.map { 60 + it.semitone }
        playMidis(midis)
    }

    fun play(chord: ChordSelection, octaveOffset: Int = 0) {
        playMidis(chord.playbackMidis.map { it + octaveOffset })
    }

    fun playMidi(midi: Int) {
        playMidis(listOf(midi))
    }

    fun setFreePlayNotes(midis: Set<Int>) {
        val desired = midis.filter { it in 0..127 }.toSet()
        synchronized(lock) {
            // Voices that are already releasing are left alone and keep fading, even if the same
            // note is requested again.
            val currentFreeVoices = voices.filter { it.heldMidi != null && it.forcedReleaseFrame == null }
            currentFreeVoices
                .filter { it.heldMidi !in desired }
                .forEach { it.forcedReleaseFrame = renderedFrames }

            // A requested note whose only voice is still fading out gets a fresh voice alongside
            // it.
            val sounding = currentFreeVoices.mapNotNull { it.heldMidi }.toSet()
            desired.filterNot { it in sounding }.forEach { midi ->
                val frequency = 440.0 * 2.0.pow((midi - 69) / 12.0)
                voices.add(Voice(doubleArrayOf(frequency), startFrame = renderedFrames, heldMidi = midi))
            }
        }
    }

    fun playClick() {
        if (!running) return
        synchronized(lock) {
            clicks.add(ClickVoice(startFrame = renderedFrames))
            // At most four clicks overlap, and the oldest are dropped first.
            while (clicks.size > 4) clicks.removeAt(0)
        }
    }

    fun stop() {
        synchronized(lock) {
            val now = renderedFrames
            voices.forEach { voice ->
                if (voice.forcedReleaseFrame == null) voice.forcedReleaseFrame = now
            }
            clicks.clear()
        }
    }

    private fun playMidis(midis: List<Int>) {
        if (midis.isEmpty() || !running) return
        val frequencies = midis.distinct().sorted().map { midi ->
            440.0 * 2.0.pow((midi - 69) / 12.0)
        }.toDoubleArray()
        synchronized(lock) {
            val now = renderedFrames
            // Every unreleased voice is released here, held free-play notes included, so the
            // previous sound fades while the new voice attacks.
            voices.forEach { voice ->
                if (voice.forcedReleaseFrame == null) voice.forcedReleaseFrame = now
            }
            voices.add(Voice(frequencies = frequencies, startFrame = now))
        }
    }

    private fun renderLoop() {
        val buffer = ShortArray(chunkFrames)
        while (running) {
            synchronized(lock) {
                for (index in buffer.indices) {
                    val absoluteFrame = renderedFrames + index
                    var mixed = 0.0
                    voices.forEach { voice -> mixed += sample(voice, absoluteFrame) }
                    clicks.forEach { click -> mixed += sampleClick(click, absoluteFrame) }
                    // Soft limiting keeps the output close to linear for quiet mixes and
                    // compresses peaks: a mix of 1.0 becomes tanh(1.12) / 1.12 ≈ 0.72.
                    val softlyLimited = tanh(mixed * 1.12) / 1.12
                    buffer[index] = (softlyLimited.coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
                }
                renderedFrames += buffer.size
                // Plain voices are dropped after 45600 frames or 1200 frames (25 ms) after
                // release. Held voices are dropped only 5760 frames (120 ms) after release.
                voices.removeAll { voice ->
                    val age = renderedFrames - voice.startFrame
                    val releaseAge = voice.forcedReleaseFrame?.let { renderedFrames - it }
                    if (voice.heldMidi == null) {
                        age >= voiceDurationFrames || (releaseAge != null && releaseAge >= crossfadeFrames)
                    } else {
                        releaseAge != null && releaseAge >= heldReleaseFrames
                    }
                }
                // A click lasts 0.065 * 48000 = 3120 frames.
                clicks.removeAll { renderedFrames - it.startFrame >= (sampleRate * 0.065).toLong() }
            }

            var offset = 0
            // A non-positive write result abandons the rest of the chunk, and the next chunk is
            // then rendered.
            while (running && offset < buffer.size) {
                val written = audioTrack.write(buffer, offset, buffer.size - offset, AudioTrack.WRITE_BLOCKING)
                if (written <= 0) break
                offset += written
            }
        }
    }

    private fun sampleClick(click: ClickVoice, absoluteFrame: Long): Double {
        val age = absoluteFrame - click.startFrame
        val durationFrames = (sampleRate * 0.065).toLong()
        if (age < 0 || age >= durationFrames) return 0.0
        val seconds = age.toDouble() / sampleRate
        val progress = age.toDouble() / durationFrames.toDouble()
        // A fast exponential decay multiplied by a linear ramp reaches zero exactly at the end of
        // the click.
        val envelope = exp(-seconds * 58.0) * (1.0 - progress)
        val phase = 2.0 * Math.PI * 1650.0 * seconds
        val tone = sin(phase) + sin(1.71 * phase) * 0.24
        return tone * envelope * 0.22
    }

    private fun sample(voice: Voice, absoluteFrame: Long): Double {
        val age = absoluteFrame - voice.startFrame
        if (age < 0) return 0.0
        // Held voices skip the duration cutoff, and their sustainedEnvelope below ignores the
        // natural release.
        if (voice.heldMidi == null && age >= voiceDurationFrames) return 0.0

        val smoothAttack = (age.toDouble() / attackFrames).coerceIn(0.0, 1.0)
        val remaining = voiceDurationFrames - age
        // The natural fade starts when 10560 frames remain, at age 35040, and reaches zero at
        // 45600.
        val smoothNaturalRelease = (remaining.toDouble() / naturalReleaseFrames).coerceIn(0.0, 1.0)
        // The release fades linearly over 1200 frames for plain voices or 5760 frames for held
        // voices, measured from forcedReleaseFrame.
        val smoothForcedRelease = voice.forcedReleaseFrame?.let { releaseFrame ->
            val duration = if (voice.heldMidi == null) crossfadeFrames else heldReleaseFrames
            (1.0 - (absoluteFrame - releaseFrame).toDouble() / duration.toDouble()).coerceIn(0.0, 1.0)
        } ?: 1.0
        val seconds = age.toDouble() / sampleRate
        val sustainedEnvelope = if (voice.heldMidi == null) {
            exp(-seconds * 0.48) * smoothNaturalRelease
        } else {
            0.80
        }
        val envelope = smoothAttack * sustainedEnvelope * smoothForcedRelease
        var mono = 0.0
        // Each frequency adds its second and third harmonics at 0.20 and 0.055 of the fundamental.
        voice.frequencies.forEach { frequency ->
            mono += sin(2.0 * Math.PI * frequency * seconds) +
                sin(2.0 * Math.PI * frequency * 2.0 * seconds) * 0.20 +
                sin(2.0 * Math.PI * frequency * 3.0 * seconds) * 0.055
        }
        // Dividing by the note count keeps a chord at roughly the loudness of a single note.
        return mono * envelope * 0.145 / voice.frequencies.size
    }

    fun release() {
        // Clearing running first makes the render loop exit and makes play requests and clicks
        // return early. The interrupt targets a render thread that may be blocked inside write.
        running = false
        renderThread.interrupt()
        runCatching { audioTrack.pause() }
        // Pause and flush failures are ignored so that release always runs.
        runCatching { audioTrack.flush() }
        audioTrack.release()
        synchronized(lock) {
            voices.clear()
            clicks.clear()
        }
    }
}
