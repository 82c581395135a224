/*
 * Turns a song's sections and steps into ordered lists of step indices for practice playback. Each
 * section resolves through contentId to the section whose steps it plays, so a linked section
 * reuses another section's steps. Steps whose sectionId matches no section always come first in
 * the song-wide lists. expandedStepIndices and sectionStepIndices also apply repeat counts and
 * per-step pass rules.
 */
package com.quareto.harmonettamap

object SongPracticeTimeline {
    /**
     * Follows one link only: if the source section is missing, or is itself linked onward, the
     * section keeps its own id, so chains never resolve past one step.
     */
    fun contentId(section: SongSection, song: HarmonettaSong): String {
        val source = song.sections.firstOrNull { it.id == section.sourceSectionId }
        return if (source == null || source.sourceSectionId != null) section.id else source.id
    }

    fun orderedStepIndices(song: HarmonettaSong): List<Int> {
        val sectionIds = song.sections.map { it.id }.toSet()
        // Unsectioned steps keep their original order, and a section whose content is used by
        // several sections contributes those steps once per use.
        return song.steps.indices.filter { song.steps[it].sectionId !in sectionIds } +
            song.sections.flatMap { section ->
                val sourceId = contentId(section, song)
                song.steps.indices.filter { index -> song.steps[index].sectionId == sourceId }
            }
    }

    fun expandedStepIndices(song: HarmonettaSong): List<Int> {
        val sectionIds = song.sections.map { it.id }.toSet()
        return buildList {
            // Appends the section's steps once per pass, keeping only steps whose pass rule allows that pass.
            fun appendSection(section: SongSection) {
                val sourceId = contentId(section, song)
                val sectionStepIndices = song.steps.indices.filter { index ->
                    song.steps[index].sectionId == sourceId
                }
                // Repeat counts are clamped to 1..8, so zero or negative counts still play once;
                // each pass index 0 until repeats goes to the pass rule.
                val repeats = section.repeatCount.coerceIn(1, 8)
                repeat(repeats) { pass ->
                    addAll(sectionStepIndices.filter { index ->
                        song.steps[index].passRule.includes(pass, repeats)
                    })
                }
            }

            addAll(song.steps.indices.filter { index -> song.steps[index].sectionId !in sectionIds })

            // With sections A, B, C, where C repeats from A with rangeRepeatCount 3, the output is
            // A, B, C, then A, B, C twice more.
            song.sections.forEachIndexed { sectionIndex, section ->
                appendSection(section)
                val startIndex = song.sections.indexOfFirst { it.id == section.repeatFromSectionId }
                // A start section that is missing or comes after the current one leaves the range
                // empty, so the extra passes below add nothing.
                val range = if (section.rangeRepeatCount > 1 && startIndex in 0..sectionIndex) {
                    song.sections.subList(startIndex, sectionIndex + 1)
                } else {
                    emptyList()
                }
                repeat(section.rangeRepeatCount.coerceIn(1, 8) - 1) {
                    range.forEach { rangeSection -> appendSection(rangeSection) }
                }
            }
        }
    }

    fun sectionStepIndices(song: HarmonettaSong, sectionId: String): List<Int> {
        // Unknown ids give an empty list, and range repeats are not applied here, only the
        // section's own passes.
        val section = song.sections.firstOrNull { it.id == sectionId } ?: return emptyList()
        val sourceId = contentId(section, song)
        val sectionStepIndices = song.steps.indices.filter { index ->
            song.steps[index].sectionId == sourceId
        }
        val repeats = section.repeatCount.coerceIn(1, 8)
        return (0 until repeats).flatMap { pass ->
            sectionStepIndices.filter { index ->
                song.steps[index].passRule.includes(pass, repeats)
            }
        }
    }
}
