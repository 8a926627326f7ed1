/*
 * Draws an animated starfield: a dark fill, a radial glow centred in the upper third, and 110
 * stars that slowly orbit on an ellipse while twinkling. Visibility and window-attach callbacks
 * toggle a running flag. While that flag is set, each onDraw schedules the next frame, so the
 * animation stops by itself after the flag clears.
 */
package cn.solvelor.oraltrainer.sdk

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * 苍穹星空效果。这里只负责绘制深空星团和径向光晕，
 * 不承载播放逻辑。
 */
internal class StarfieldView(context: Context) : View(context) {

    /**
     * Per-star parameters are fixed at construction; radiusRatio is scaled by the view's shorter
     * side at draw time, so the orbits stay proportional when the view is resized.
     */
    private data class Star(
        val angle: Float,
        val radiusRatio: Float,
        val phase: Float,
        val speed: Float,
        val size: Float,
    )

    private val backgroundPaint = Paint().apply { color = Color.parseColor("#051226") }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    /**
     * Ranges: radiusRatio is 0.08 to 0.90, speed is 0.08 to 0.43 rad/s of twinkle phase, and size
     * is 0.6 to 2.1 dp before the density scaling in onDraw.
     */
    private val stars = List(STAR_COUNT) {
        Star(
            angle = Random.nextFloat() * TAU,
            radiusRatio = 0.08f + Random.nextFloat() * 0.82f,
            phase = Random.nextFloat() * TAU,
            speed = 0.08f + Random.nextFloat() * 0.35f,
            size = 0.6f + Random.nextFloat() * 1.5f,
        )
    }
    /**
     * Milliseconds are taken from the monotonic nanoTime clock, so animation time is unaffected by
     * wall-clock changes and starts at zero when the view is constructed.
     */
    private val startTimeMillis = System.nanoTime() / 1_000_000L
    private var running = false

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) start() else stop()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (visibility == VISIBLE) start()
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    private fun start() {
        // The guard keeps repeated visibility callbacks from posting extra frames while a frame
        // loop is already active.
        if (running) return
        running = true
        postInvalidateOnAnimation()
    }

    private fun stop() {
        // Only the flag is cleared; the next onDraw simply does not schedule another frame.
        running = false
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        // Before layout the size is zero, so there is nothing to draw.
        if (width <= 0f || height <= 0f) return

        canvas.drawColor(backgroundPaint.color)

        val cx = width / 2f
        val cy = height * 0.36f
        val nebulaRadius = min(width, height) * 0.85f
        glowPaint.shader = RadialGradient(
            cx,
            cy,
            nebulaRadius,
            Color.parseColor("#1F4E79"),
            Color.parseColor("#030B18"),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, width, height, glowPaint)

        val seconds = ((System.nanoTime() / 1_000_000L) - startTimeMillis) / 1000f
        for (star in stars) {
            // Example: on a 1000×600 view, a star with radiusRatio 0.5 orbits 600×0.5×0.48 = 144
            // px horizontally and about 89 px vertically after the 0.62 squash.
            val radius = min(width, height) * star.radiusRatio * 0.48f
            val angle = star.angle + seconds * ROTATION_RADIANS_PER_SECOND
            val x = cx + cos(angle.toDouble()).toFloat() * radius
            // The orbit centre is at mid-height, while the glow centre sits at 0.36 of the height.
            val y = height * 0.5f + sin(angle.toDouble()).toFloat() * radius * 0.62f
            val twinkle = (sin((star.phase + seconds * star.speed).toDouble()).toFloat() * 0.5f + 0.5f)
            // Twinkle runs from 0 to 1, so alpha ranges from about 61 (0.24×255) up to 255.
            starPaint.alpha = (0.24f + twinkle * 0.76f).times(255f).toInt().coerceIn(0, 255)
            canvas.drawCircle(x, y, star.size * resources.displayMetrics.density, starPaint)
        }

        // Re-posting here keeps frames coming one per vsync until stop() clears the flag.
        if (running) postInvalidateOnAnimation()
    }

    private companion object {
        const val STAR_COUNT = 110
        const val ROTATION_RADIANS_PER_SECOND = 0.028f
        const val TAU = (Math.PI * 2.0).toFloat()
    }
}
