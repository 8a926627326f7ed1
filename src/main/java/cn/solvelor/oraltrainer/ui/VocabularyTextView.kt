/*
 * A TextView that lets the user long-press a word to highlight it and pick from a small popup
 * menu, which either passes the word to a caller-supplied callback or copies it to the clipboard.
 * The touch listener records the last touch point, and the long-click listener turns that point
 * into a word range. The range is kept in selectedRange, painted in onDraw, and cleared when the
 * popup closes or the text changes. None of this is active until configureVocabularySelection is
 * called.
 */
package cn.solvelor.oraltrainer.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListPopupWindow
import android.widget.TextView

import cn.solvelor.oraltrainer.AssessmentText
import cn.solvelor.oraltrainer.SampleTheme

class VocabularyTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : TextView(context, attrs, defStyleAttr) {
    /**
     * Alpha 66 of 255 keeps the highlight translucent, so the word stays readable beneath it.
     */
    private val selectionPaint = Paint().apply { color = Color.argb(66, 37, 99, 235) }
    private var selectedRange: IntRange? = null
    private var popup: ListPopupWindow? = null
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    /**
     * Converts dp to pixels and truncates the result; 220 at density 2.75 gives 605.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()

    fun configureVocabularySelection(onAddWord: (String) -> Unit) {
        setTextIsSelectable(false)
        isLongClickable = true
        // Returning false lets normal touch handling, including long-press detection, go on; the
        // listener only stores coordinates for the long-click handler to read.
        setOnTouchListener { _, event ->
            lastTouchX = event.x; lastTouchY = event.y
            false
        }
        setOnLongClickListener {
            // A press outside any word still consumes the long click, but no menu is shown.
            val range = wordRangeAt(lastTouchX, lastTouchY) ?: return@setOnLongClickListener true
            selectedRange = range
            invalidate()
            showVocabularyMenu(lastTouchX, lastTouchY, range, onAddWord)
            true
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val range = selectedRange ?: return
        val textLayout = layout ?: return
        // Highlight the selected word on every line it spans
        for (line in 0 until textLayout.lineCount) {
            val start = textLayout.getLineStart(line)
            val end = textLayout.getLineEnd(line)
            // Skips lines the range doesn't overlap; range.last + 1 is the exclusive end, so a
            // word ending exactly at a line's start isn't painted on that line.
            if (range.first >= end || range.last + 1 <= start) continue
            val left = textLayout.getPrimaryHorizontal(maxOf(range.first, start))
            // When the word runs past this line, the highlight extends to the line's right edge.
            val right = if (range.last + 1 < end) textLayout.getPrimaryHorizontal(range.last + 1) else textLayout.getLineRight(line)
            if (right > left) canvas.drawRect(left, textLayout.getLineTop(line).toFloat(), right, textLayout.getLineBottom(line).toFloat(), selectionPaint)
        }
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Changed text makes the stored offsets meaningless, so the highlight and menu are
        // dropped.
        selectedRange = null
        popup?.dismiss()
    }

    private fun wordRangeAt(x: Float, y: Float): IntRange? {
        layout ?: return null
        val offset = getOffsetForPosition(x, y)
        // Because the check includes each word's end, a touch just after a word still selects it,
        // and the first word that matches wins.
        return AssessmentText.words(text.toString()).firstOrNull { offset in it.start..it.end }?.let { it.start until it.end }
    }

    private fun selectedWord(range: IntRange): String = text.subSequence(range.first, range.last + 1).toString()

    private fun showVocabularyMenu(x: Float, y: Float, range: IntRange, onAddWord: (String) -> Unit) {
        popup?.dismiss()
        val actions = listOf("加入生词本", "Copy")
        popup = ListPopupWindow(context).apply {
            anchorView = this@VocabularyTextView
            horizontalOffset = x.toInt()
            verticalOffset = (y - height).toInt()
            setDropDownGravity(Gravity.START)
            setContentWidth(220.dp())
            setBackgroundDrawable(menuBackground())
            isModal = true
            inputMethodMode = ListPopupWindow.INPUT_METHOD_NOT_NEEDED
            setAdapter(VocabularyMenuAdapter(actions))
            // Index 0 is the add action and any other index copies. The range was captured
            // earlier, so the word can still be read after dismiss clears the highlight.
            setOnItemClickListener { _, _, index, _ ->
                dismiss()
                if (index == 0) onAddWord(selectedWord(range)) else copyWord(range)
            }
            // Every way of closing the menu resets the selection and releases the popup.
            setOnDismissListener { selectedRange = null; invalidate(); popup = null }
        }
        popup?.show()
    }

    private inner class VocabularyMenuAdapter(private val labels: List<String>) : BaseAdapter() {
        override fun getCount() = labels.size
        override fun getItem(position: Int) = labels[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when there is one, so styling is applied only to new rows.
            val view = (convertView as? TextView) ?: TextView(context).apply {
                typeface = Typeface.DEFAULT_BOLD
                textSize = 16f
                setPadding(22.dp(), 16.dp(), 22.dp(), 16.dp())
                isClickable = false
                isLongClickable = false
            }
            view.text = labels[position]
            view.setTextColor(SampleTheme.textPrimary)
            return view
        }
    }

    private fun copyWord(range: IntRange) {
        // Without a clipboard service, the copy is silently skipped.
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("selection", selectedWord(range)))
    }

    private fun menuBackground() = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = 12.dp().toFloat(); setColor(SampleTheme.cardBackground) }
}
