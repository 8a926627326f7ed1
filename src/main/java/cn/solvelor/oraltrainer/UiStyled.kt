/*
 * Mixin that gives views density-aware pixel conversion and rounded background drawables, based on
 * whatever Context the implementer exposes as uiContext.
 */
package cn.solvelor.oraltrainer

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout

internal interface UiStyled {
    val uiContext: Context

    /**
     * The conversion truncates toward zero, so 3 dp at density 2.75 gives 8.25, which becomes 8
     * px.
     */
    val Int.dp: Int get() = (this * uiContext.resources.displayMetrics.density).toInt()

    val Float.dp: Int get() = (this * uiContext.resources.displayMetrics.density).toInt()

    fun rounded(color: Int, radiusDp: Float, strokeColor: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radiusDp.dp.toFloat()
        strokeColor?.let { setStroke(1.dp, it) }
    }

    fun LinearLayout.LayoutParams.withMargins(
        left: Int = 0,
        top: Int = 0,
        right: Int = 0,
        bottom: Int = 0,
    ): LinearLayout.LayoutParams = apply { setMargins(left, top, right, bottom) }

    fun <T : ViewGroup.MarginLayoutParams> withMargins(params: T, left: Int, top: Int, right: Int, bottom: Int): T =
        params.apply { setMargins(left, top, right, bottom) }
}
