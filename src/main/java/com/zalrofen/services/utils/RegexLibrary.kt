package com.zalrofen.services.utils

/**
 * Lines holding only spaces or tabs count as blank. A last line without a newline is not removed.
 */
object RegexLibrary {
    /** A name: letters, then letters, spaces, apostrophes, hyphens or periods. */
    val nameValidation = Regex("\\p{L}[\\p{L} '’.\\-]*")

    /** Blank lines, dropped with `replace(noEmptyLines, "")`. */
    val noEmptyLines = Regex("(?m)^[ \\t]*\\r?\\n")
}
