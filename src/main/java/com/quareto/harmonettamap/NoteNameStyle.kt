/*
 * The naming systems for notes: a menu label, a short badge label and the names of the twelve
 * pitch classes from C, with sharps written as ♯.
 */
package com.quareto.harmonettamap

enum class NoteNameStyle(val label: String, val shortLabel: String, val noteNames: List<String>) {
    ENGLISH("English (C D E)", "C", listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")),
    SOLFEGE("Solfège (Do Re Mi)", "Do", listOf("Do", "Do♯", "Re", "Re♯", "Mi", "Fa", "Fa♯", "Sol", "Sol♯", "La", "La♯", "Si"))
}
