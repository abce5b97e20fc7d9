package com.zalrofen.services.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/** North-American phone numbers: 10 digits, shown as "(555) 010-0199". */
object PhoneUtils {
    /**
     * An 11-digit number with a leading 1 loses it, so "1 555 010 0199" becomes "5550100199". At
     * most 10 digits are kept.
     */
    private fun digitsOf(text: String): String =
        text.filter { it.isDigit() }.let { if (it.length == 11 && it.startsWith("1")) it.drop(1) else it }.take(10)

    /** The digits of a formatted number, null when there are none. */
    fun getPhoneNumber(formatted: String): String? = digitsOf(formatted).takeIf { it.isNotEmpty() }

    /** "(555) 010-0199"; a partial number is formatted as far as it goes ("(555) 01"). */
    fun getFormattedPhoneNumber(number: String?): String {
        val d = digitsOf(number ?: "")
        return when {
            d.isEmpty() -> ""
            d.length <= 3 -> "($d"
            d.length <= 6 -> "(${d.take(3)}) ${d.drop(3)}"
            else -> "(${d.take(3)}) ${d.substring(3, 6)}-${d.drop(6)}"
        }
    }

    /** Formats the field as the user types and reports its text. */
    fun formatPhone(editText: EditText, onChange: (String) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            // s.replace calls afterTextChanged again synchronously. The flag makes that nested
            // call return, so onChange runs once per edit.
            private var editing = false

            override fun afterTextChanged(s: Editable) {
                if (editing) return
                editing = true
                val formatted = getFormattedPhoneNumber(s.toString())
                if (formatted != s.toString()) s.replace(0, s.length, formatted)
                editing = false
                onChange(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Counts digits as written, so a number with a leading 1 has 11 digits and fails.
     */
    fun isValidPhoneNumber(phone: String): Boolean = phone.count { it.isDigit() } == 10
}
