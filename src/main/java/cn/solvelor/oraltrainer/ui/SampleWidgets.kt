/*
 * Small themed views the screens share: the rounded header button (course page refresh, MINE
 * actions) and the info card that stands in for an empty or loading list.
 */
package cn.solvelor.oraltrainer.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import cn.solvelor.oraltrainer.SampleTheme

class SampleWidgets(private val activity: Activity) {
    private val Int.dp: Int get() = (this * activity.resources.displayMetrics.density).toInt()

    private fun rounded(color: Int, radiusDp: Int, strokeColor: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radiusDp.dp.toFloat()
        strokeColor?.let { setStroke(1.dp, it) }
    }

    /** A compact accent button with white text; a tap runs [onClick]. */
    fun headerButton(title: String, onClick: () -> Unit): Button = Button(activity).apply {
        text = title
        isAllCaps = false
        textSize = 13f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(Color.WHITE)
        background = rounded(SampleTheme.accent, 10)
        minWidth = 0
        minHeight = 0
        minimumWidth = 0
        minimumHeight = 0
        setPadding(14.dp, 0, 14.dp, 0)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 36.dp)
        setOnClickListener { onClick() }
    }

    /** A full-width muted message on a bordered card. */
    fun infoCard(text: String): View = TextView(activity).apply {
        this.text = text
        textSize = 13f
        setTextColor(SampleTheme.textMuted)
        background = rounded(SampleTheme.cardBackground, 12, SampleTheme.border)
        setPadding(14.dp, 14.dp, 14.dp, 14.dp)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = 10.dp }
    }
}
