/*
 * Shows the small markdown the explanation service writes in a TextView: "#" headings (bold and
 * larger), **bold** runs, and "-", "*", "+" or "1." list items (a bullet or the number, indented).
 * Any other markup is shown as written.
 */
package cn.solvelor.oraltrainer

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.widget.TextView

object MarkdownText {
    private val HEADING = Regex("""^(#{1,6})\s+(.*)$""")
    private val BULLET = Regex("""^\s*[-*+]\s+(.*)$""")
    private val NUMBERED = Regex("""^\s*(\d+)[.)]\s+(.*)$""")
    private val BOLD = Regex("""\*\*(.+?)\*\*|__(.+?)__""")

    fun set(textView: TextView, markdown: String) {
        textView.text = render(markdown, textView.resources.displayMetrics.density)
    }

    private fun render(markdown: String, density: Float): SpannableStringBuilder {
        val out = SpannableStringBuilder()
        val indent = (14 * density).toInt()
        markdown.replace("\r\n", "\n").trim('\n').split('\n').forEachIndexed { index, line ->
            if (index > 0) out.append('\n')
            val start = out.length
            val heading = HEADING.find(line)
            val bullet = BULLET.find(line)
            val numbered = NUMBERED.find(line)
            when {
                heading != null -> {
                    appendInline(out, heading.groupValues[2].trimEnd('#', ' '))
                    val level = heading.groupValues[1].length
                    out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.setSpan(
                        RelativeSizeSpan(if (level == 1) 1.3f else if (level == 2) 1.18f else 1.08f),
                        start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
                bullet != null -> {
                    out.append("• ")
                    appendInline(out, bullet.groupValues[1])
                    out.setSpan(LeadingMarginSpan.Standard(indent), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                numbered != null -> {
                    out.append("${numbered.groupValues[1]}. ")
                    appendInline(out, numbered.groupValues[2])
                    out.setSpan(LeadingMarginSpan.Standard(indent), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                else -> appendInline(out, line)
            }
        }
        return out
    }

    /** Appends one line's text, turning each **bold** (or __bold__) run into a bold span. */
    private fun appendInline(out: SpannableStringBuilder, text: String) {
        var last = 0
        BOLD.findAll(text).forEach { match ->
            out.append(text, last, match.range.first)
            val start = out.length
            out.append(match.groupValues[1].ifEmpty { match.groupValues[2] })
            out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            last = match.range.last + 1
        }
        out.append(text, last, text.length)
    }
}
