/*
 * Converts HTML strings to Spanned text with trailing whitespace removed. It also supplies a tag
 * handler and span that render hr as a full-width line. On an opening hr the handler appends three
 * placeholder characters, and on the closing tag it covers them with HrSpan, which draws the rule
 * in their place.
 */
package com.cyvotor.android.helper

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.ReplacementSpan

import org.xml.sax.XMLReader

class HtmlHelper {
    companion object {
        fun fromHtml(html: String?): Spanned? {
            if (html == null) {
                return null
            } else {
                val result: Spanned
                result = Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY)
                return trimTrailingWhitespace(result)
            }
        }

        fun trimTrailingWhitespace(source: Spanned?): Spanned? {
            if (source == null)
                return null
            // Walks backward past whitespace; "Hi\n\n" stops at index 1 and keeps "Hi", and
            // all-whitespace text ends at -1 and becomes empty.
            var i = source.length

            // loop back to the first non-whitespace character
            while (--i >= 0 && Character.isWhitespace(source[i])) {
            }

            return source.subSequence(0, i + 1) as Spanned
        }
    }

    class HrSpan : ReplacementSpan() {
        override fun draw(
            canvas: Canvas,
            text: CharSequence?,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint
        ) {
            paint.style = Paint.Style.STROKE
            val yPos = ((top + bottom) / 2).toFloat()
            // Draws from x 0 across the whole canvas width at the line's vertical middle, ignoring
            // the given x; the shared paint is left in STROKE style.
            canvas.drawLine(0f, yPos, canvas.width.toFloat(), yPos, paint)
        }

        override fun getSize(
            paint: Paint, text: CharSequence?, start: Int, end: Int,
            fm: Paint.FontMetricsInt?
        ): Int {
            // Zero width, so the placeholder characters take no horizontal space.
            return 0
        }
    }

    class HtmlTagHandler : Html.TagHandler {

        override fun handleTag(
            opening: Boolean,
            tag: String?,
            output: Editable?,
            xmlReader: XMLReader?
        ) {
            if (output == null)
                return
            if (tag == "hr")
                handleHrTag(opening, output)
        }

        private fun handleHrTag(opening: Boolean, output: Editable) {
            if (opening) {
                output.insert(output.length, "\n-\n")
            } else {
                // Relies on nothing being appended between the opening and closing tag, so the
                // last three characters are still the inserted placeholder.
                output.setSpan(HrSpan(), output.length - 3, output.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

}
