/*
 * Checks which names the name pattern accepts and that the blank-line pattern removes empty and
 * whitespace-only lines.
 */
package com.zalrofen.services.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RegexLibraryTest {
    @Test
    fun namesAreLettersWithSpacesApostrophesAndHyphens() {
        // Accented letters and a trailing period are accepted.
        listOf("Ann", "Mary-Jane", "O'Brien", "José", "Anne Marie", "Jr.").forEach {
            assertTrue(it, RegexLibrary.nameValidation.matches(it))
        }
        // Leading spaces or hyphens, digits, symbols and underscores are rejected.
        listOf("", " Ann", "-Ann", "R2D2", "John!", "ann@mail.com", "Ann_B").forEach {
            assertFalse(it, RegexLibrary.nameValidation.matches(it))
        }
    }

    @Test
    fun blankLinesAreDropped() {
        assertEquals("Tacos\nwith salsa", "Tacos\n\n  \nwith salsa".replace(RegexLibrary.noEmptyLines, ""))
    }
}
