/*
 * Styles words inside a TextView's text with spans. Each helper finds the first whole-word match
 * of every given word and applies clickable, font, colour, size or image spans, then sets the
 * spanned text back. spanWords and addIconAfterWord build on the current text, so spans from
 * earlier calls survive. setupViewMore waits for layout and rebuilds the text as a plain string
 * before adding its link.
 */
package com.zalrofen.services.extensions

import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.MetricAffectingSpan
import android.view.View
import android.widget.TextView
import com.zalrofen.services.utils.PhoneUtils

/**
 * One clickable part of a TextView's text: the words to find, their colour, font, underline and click action.
 */
class TextViewLinks(
    val text: String,
    val color: Int? = null,
    val font: Typeface? = null,
    val underline: Boolean = false,
    val onClickListener: (View) -> Unit
)

/**
 * Only the typeface changes, both when drawing and when measuring, so line widths match the new
 * font.
 */
private class FontSpan(private val font: Typeface) : MetricAffectingSpan() {
    override fun updateDrawState(paint: TextPaint) { paint.typeface = font }
    override fun updateMeasureState(paint: TextPaint) { paint.typeface = font }
}

/** Range of the first occurrence of [word] as a whole word, or null. */
private fun CharSequence.wordRange(word: String): IntRange? =
    Regex("(?<!\\w)${Regex.escape(word)}(?!\\w)").find(this)?.range

/**
 * Applies the spans from spans(i) to word i's range and skips any word not found. The end is
 * range.last + 1 because IntRange is inclusive: "Terms" at 10..14 spans 10 to 15.
 */
private fun TextView.spanWords(words: List<String>, spans: (Int) -> List<Any>) {
    val spannable = SpannableString(text)
    words.forEachIndexed { i, word ->
        val range = spannable.wordRange(word) ?: return@forEachIndexed
        spans(i).forEach { spannable.setSpan(it, range.first, range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }
    text = spannable
}

/**
 * Each link's span paints its own colour, or the view's link colour, along with its underline and
 * its optional font.
 */
fun TextView.makeLinks(vararg links: TextViewLinks) {
    spanWords(links.map { it.text }) { i ->
        val link = links[i]
        listOf(object : ClickableSpan() {
            override fun onClick(widget: View) = link.onClickListener(widget)

            override fun updateDrawState(ds: TextPaint) {
                ds.color = link.color ?: ds.linkColor
                ds.isUnderlineText = link.underline
                link.font?.let { ds.typeface = it }
            }
        })
    }
    // Without this movement method, ClickableSpans never receive touches.
    movementMethod = LinkMovementMethod.getInstance()
}

/** Cuts the text to [maxLines], ending it with [viewMoreText] whose [viewMore] part is a link. */
fun TextView.setupViewMore(maxLines: Int, viewMoreText: String, viewMore: TextViewLinks) {
    // Runs after layout so that lineCount is known. A missing layout, or maxLines or fewer lines,
    // leaves the text unchanged.
    post {
        val layout = layout ?: return@post
        if (layout.lineCount <= maxLines) return@post
        // Cuts where line maxLines ends, less room for viewMoreText, and never goes below 0. For
        // example, a line end of 120 and a 12-character suffix keep 108 characters.
        val end = (layout.getLineEnd(maxLines - 1) - viewMoreText.length).coerceAtLeast(0)
        text = text.subSequence(0, end).trimEnd().toString() + viewMoreText
        // The link goes on the first whole-word match of viewMore.text in the new text.
        makeLinks(viewMore)
    }
}

/** Puts each drawable, tinted, after its word. */
fun TextView.addIconAfterWord(vararg words: Triple<String, Drawable, Int>) {
    val builder = SpannableStringBuilder(text)
    words.forEach { (word, icon, tint) ->
        val end = builder.wordRange(word)?.last?.plus(1) ?: return@forEach
        // mutate keeps the tint and bounds from reaching other users of the same drawable state.
        // The bounds make the icon a square one line high.
        val drawable = icon.mutate().apply {
            setTint(tint)
            setBounds(0, 0, lineHeight, lineHeight)
        }
        // Two spaces go after the word and the image replaces the second one, leaving a space
        // between word and icon. Later words are searched in the grown text.
        builder.insert(end, "  ")
        builder.setSpan(ImageSpan(drawable), end + 1, end + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    text = builder
}

/** Sets each word's font, and its colour when given. */
fun TextView.changeWordsFont(vararg words: Triple<String, Typeface, Int?>) =
    spanWords(words.map { it.first }) { i ->
        listOfNotNull(FontSpan(words[i].second), words[i].third?.let { ForegroundColorSpan(it) })
    }

/** Sets each word's size in pixels. */
fun TextView.changeWordSize(vararg words: Pair<String, Int>) =
    spanWords(words.map { it.first }) { i -> listOf(AbsoluteSizeSpan(words[i].second)) }

fun enableUnderline(textView: TextView) {
    textView.paintFlags = textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

/**
 * Only spaces split words, and each word has just its first character title-cased: "new york"
 * gives "New York".
 */
fun String.capitalizeEveryWord(): String =
    split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.titlecase() } }

/** "(555) 010-0199" */
val String.formattedPhoneNumber: String
    get() = PhoneUtils.getFormattedPhoneNumber(this)

/**
 * A string shorter than four characters comes back whole.
 */
fun String.getLastFourFromCardNumber(): String = takeLast(4)

/** The image CDN URL for the given size in pixels and quality (0-100). */
fun String.getCustomImageUrl(width: Int, height: Int, quality: Int): String =
    "$this${if (contains('?')) '&' else '?'}w=$width&h=$height&q=$quality"
