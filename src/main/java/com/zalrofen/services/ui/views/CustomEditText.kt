/*
 * Stacks a label, an EditText and an error text built in code; the label text and input type come
 * from the tag's `android:hint` and `android:inputType`. Each setup function switches the EditText
 * to one kind of input and sets `maxLength`, which replaces the field's input filters; most also
 * install a watcher through `onTextChanged`, which removes the previous one, so only the latest
 * setup's formatting runs. The getters and checks read `editText.text` directly, whichever setup
 * ran. `showShakeError` and `resetShakeError` form a pair around the text colours saved at
 * construction.
 */
package com.zalrofen.services.ui.views

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Patterns
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import org.threeten.bp.YearMonth
import java.util.Calendar

/**
 * A label (the tag's `android:hint`) above an EditText (the tag's `android:inputType`) and an error
 * text below it. The setup functions make it a phone, card number, expiry date (MMYY), CVC or
 * Canadian postal code input; the checks read its text.
 */
class CustomEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val label = TextView(context)
    val editText = EditText(context)
    private val error = TextView(context)
    /**
     * Captured before any recolouring, so `resetShakeError` restores the original colour state
     * list rather than a single colour.
     */
    private val textColors = editText.textColors
    private var watcher: TextWatcher? = null

    /** Max length of the current input kind, if it has one. */
    var maxLength: Int? = null
        /**
         * Replaces the whole filters array; null leaves no filters at all, so any other filter put
         * on `editText` is dropped.
         */
        private set(value) {
            field = value
            editText.filters = if (value != null) arrayOf(InputFilter.LengthFilter(value)) else arrayOf()
        }

    /**
     * Counts digits only, so "(555) 010-0199" passes with its 10 digits.
     */
    val isValidPhone: Boolean
        get() = getPhoneNumber().length == 10

    init {
        orientation = VERTICAL
        // Attributes are read by index in the order of this array: 0 is the hint, 1 the input
        // type, which defaults to plain text.
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.hint, android.R.attr.inputType)).apply {
            label.text = getText(0)
            editText.inputType = getInt(1, InputType.TYPE_CLASS_TEXT)
            recycle()
        }
        label.visibility = if (label.text.isNullOrEmpty()) GONE else VISIBLE
        error.setTextColor(ERROR_COLOR)
        error.visibility = GONE
        addView(label)
        addView(editText)
        addView(error)
    }

    fun setError(message: String?, show: Boolean) {
        error.text = message
        // The message is stored even when hidden; it shows only with `show` true and a non-empty
        // message.
        error.visibility = if (show && !message.isNullOrEmpty()) VISIBLE else GONE
    }

    fun showShakeError() {
        editText.setTextColor(ERROR_COLOR)
        // Shakes the whole view sideways through decaying offsets (16, 10, 4 px) over 400 ms; the
        // text stays red until `resetShakeError`.
        ObjectAnimator.ofFloat(this, TRANSLATION_X, 0f, 16f, -16f, 10f, -10f, 4f, -4f, 0f).setDuration(400).start()
    }

    fun resetShakeError() {
        editText.setTextColor(textColors)
    }

    /** Formats "(555) 010-0199" as the user types and reports the text. */
    fun setupPhone(onChange: (String) -> Unit) {
        editText.inputType = InputType.TYPE_CLASS_PHONE
        // 14 is the length of "(555) 010-0199".
        maxLength = 14
        onTextChanged { text ->
            val d = digits(text).take(10)
            val formatted = when {
                d.isEmpty() -> ""
                d.length <= 3 -> "($d"
                d.length <= 6 -> "(${d.take(3)}) ${d.drop(3)}"
                else -> "(${d.take(3)}) ${d.substring(3, 6)}-${d.drop(6)}"
            }
            // `replaceText` fires this watcher again; on that pass the text already matches, so
            // `onChange` runs once with the formatted text. Typing "5550" gives "(555) 0", which
            // is set, re-checked and then reported.
            if (formatted != text) replaceText(formatted) else onChange(formatted)
        }
    }

    fun getPhoneNumber(): String = digits(editText.text)

    fun isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(editText.text).matches()

    fun isValidPassword(): Boolean = editText.text.length >= MIN_PASSWORD_LENGTH

    /** "A1A 1A1": upper case, a space after the third character. */
    fun setupCanadianPostalCode() {
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        maxLength = 7
        onTextChanged { text ->
            val code = text.filter { it.isLetterOrDigit() }.uppercase().take(6)
            // "k1a0b1" becomes "K1A0B1" and then "K1A 0B1"; 7 is six characters plus the space.
            val formatted = if (code.length > 3) "${code.take(3)} ${code.drop(3)}" else code
            if (formatted != text) replaceText(formatted)
        }
    }

    /** Digits only, 15 for American Express, 16 otherwise; reports the text and the card type. */
    fun setupCreditCard(onChange: (text: CharSequence, cardType: String) -> Unit) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        maxLength = 16
        onTextChanged { text ->
            val type = cardType(text)
            // The type is worked out again on every change, so a number starting "34" or "37"
            // lowers the limit to 15.
            maxLength = if (type == AMEX) 15 else 16
            onChange(text, type)
        }
    }

    /**
     * Null when the text holds no digits.
     */
    fun getCreditCardNumber(): String? = digits(editText.text).ifEmpty { null }

    fun getLastFour(): String? = getCreditCardNumber()?.takeLast(4)

    /** Right length for its type and passes the Luhn check. */
    fun isCreditCardValid(): Boolean {
        val number = getCreditCardNumber() ?: return false
        // Luhn: from the right, every second digit (odd index) is doubled, and 9 is taken off
        // anything above 9, so 8 gives 16 and then 7.
        val luhnSum = number.reversed().mapIndexed { i, c ->
            val d = (c - '0') * (i % 2 + 1)
            if (d > 9) d - 9 else d
        }.sum()
        return number.length == (if (cardType(number) == AMEX) 15 else 16) && luhnSum % 10 == 0
    }

    fun limitCvc(cardType: String) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        maxLength = cvcLength(cardType)
    }

    fun isCvcValid(cardType: String): Boolean =
        editText.text.length == cvcLength(cardType) && editText.text.all { it.isDigit() }

    fun setupCreditCardExpirationDate(onChange: (text: CharSequence) -> Unit) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        maxLength = 4
        onTextChanged { onChange(it) }
    }

    /** The MMYY text as a month, or null while it is not one. */
    fun getCreditCardExpDate(): YearMonth? {
        val text = editText.text.toString()
        val month = text.take(2).toIntOrNull()
        // "0527" gives month 5 and year 2027; "1327" and "527" give null.
        if (text.length != 4 || !text.all { it.isDigit() } || month == null || month !in 1..12) return null
        return YearMonth.of(2000 + text.drop(2).toInt(), month)
    }

    /** A month, and not a past one. */
    fun isCreditCardExpDateValid(): Boolean {
        val now = Calendar.getInstance()
        // `Calendar.MONTH` counts from 0, hence the +1. A null date compares as not false, so it
        // fails, and the current month still counts as valid.
        return getCreditCardExpDate()?.isBefore(YearMonth.of(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1)) == false
    }

    private fun onTextChanged(block: (String) -> Unit) {
        // Without this removal, repeated setup calls would stack watchers.
        watcher?.let { editText.removeTextChangedListener(it) }
        watcher = editText.doAfterTextChanged { block(it.toString()) }
    }

    private fun replaceText(text: String) {
        editText.setText(text)
        // Puts the cursor at the end of the rewritten text.
        editText.setSelection(text.length)
    }

    private fun digits(text: CharSequence) = text.filter { it.isDigit() }.toString()

    private fun cvcLength(cardType: String) = if (cardType == AMEX) 4 else 3

    private fun cardType(number: String) = when {
        // "34" and "37" are tested before "4". The regex takes prefixes 51–55 and 22–27 as
        // MasterCard.
        number.startsWith("34") || number.startsWith("37") -> AMEX
        number.startsWith("4") -> "Visa"
        number.matches(Regex("(5[1-5]|2[2-7]).*")) -> "MasterCard"
        number.startsWith("6") -> "Discover"
        else -> "UNKNOWN"
    }

    private companion object {
        const val AMEX = "American Express"
        const val MIN_PASSWORD_LENGTH = 8
        val ERROR_COLOR = Color.parseColor("#D32F2F")
    }
}
