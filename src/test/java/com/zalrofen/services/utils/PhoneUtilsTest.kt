/*
 * Checks the phone formatter, the digit extractor and the ten-digit validity rule, and the live
 * formatter attached to an EditText.
 */
package com.zalrofen.services.utils

import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.zalrofen.services.extensions.formattedPhoneNumber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PhoneUtilsTest {
    @Test
    fun formatsTenDigits() {
        assertEquals("(555) 010-0199", PhoneUtils.getFormattedPhoneNumber("5550100199"))
        // A leading +1 and the spaces are expected to be dropped before the remaining ten digits
        // are formatted.
        assertEquals("(555) 010-0199", PhoneUtils.getFormattedPhoneNumber("+1 555 010 0199"))
        assertEquals("(555) 010-0199", "555.010.0199".formattedPhoneNumber)
        // A partial number is formatted only as far as its digits go.
        assertEquals("(555) 01", PhoneUtils.getFormattedPhoneNumber("55501"))
        assertEquals("", PhoneUtils.getFormattedPhoneNumber(null))
        assertEquals("5550100199", PhoneUtils.getPhoneNumber("(555) 010-0199"))
        // Text with no digits yields null rather than an empty string.
        assertNull(PhoneUtils.getPhoneNumber("()"))
    }

    @Test
    fun validOnlyWithTenDigits() {
        assertTrue(PhoneUtils.isValidPhoneNumber("(555) 010-0199"))
        // Nine digits are one short of the required ten.
        assertFalse(PhoneUtils.isValidPhoneNumber("(555) 010-019"))
        assertFalse(PhoneUtils.isValidPhoneNumber(""))
    }

    @Test
    fun formatsAsTheUserTypes() {
        val editText = EditText(RuntimeEnvironment.getApplication())
        val reported = ArrayList<String>()
        // Appending one character at a time mimics typing, so the watcher reformats the text after
        // each keystroke.
        PhoneUtils.formatPhone(editText) { reported.add(it) }
        "5550100199".forEach { editText.append(it.toString()) }
        assertEquals("(555) 010-0199", editText.text.toString())
        assertEquals("(555) 010-0199", reported.last())
        assertTrue(PhoneUtils.isValidPhoneNumber(reported.last()))
        // Deleting the last character leaves nine digits, and the last reported text then fails
        // validation.
        editText.text.delete(editText.length() - 1, editText.length())
        assertEquals("(555) 010-019", editText.text.toString())
        assertFalse(PhoneUtils.isValidPhoneNumber(reported.last()))
    }
}
