/*
 * A FrameLayout that hosts a media3 PlayerView with its built-in controls turned off and turns
 * touches into playback commands on a bound OralTrainerController. Every touch passes through
 * three stages in a fixed order: the night-volume circle tracker, then the long-press speed
 * handler, then a GestureDetector for taps, double taps and flings. This holds whether the touch
 * arrives through dispatchTouchEvent or is remapped by forwardGestureFrom, and a stage that
 * consumes the event stops the later ones. Binding takes the long-press session, the gesture
 * config and the player from the controller. Once a circle or a long press takes over, the
 * detector is fed a synthetic cancel and the parent is asked not to intercept until the gesture
 * ends.
 */
package cn.solvelor.oraltrainer.sdk

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.os.SystemClock
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/** Thin SDK gesture surface. Video rendering is delegated to `PlayerView`. */
class OralTrainerPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * With its controller off, taps reach this view's detector and not built-in controls, and the
     * last frame stays on screen when the player is cleared or swapped.
     */
    val playerView: PlayerView = PlayerView(context).apply {
        useController = false
        setKeepContentOnPlayerReset(true)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }
    /**
     * Null before bind and after unbind; handlers also check isReleased, so a released controller
     * is treated like a missing one.
     */
    private var controller: OralTrainerController? = null
    private var gestureControls: GestureControlsConfig = GestureControlsConfig()
    private var verticalSwipeListener: ((Boolean) -> Unit)? = null
    private var doubleTapListener: (() -> Unit)? = null
    private var audioOnlyCover: View? = null
    private val density = resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val longPressTimeoutMs = ViewConfiguration.getLongPressTimeout().toLong()
    /**
     * Replaced by the controller's own session in bind, so the controller sees the same session
     * state this view changes.
     */
    private var speedSession = LongPressSpeedSession()
    /**
     * Recorded on ACTION_DOWN and used both for the touch-slop check and for choosing the first
     * speed when the long press fires.
     */
    private var longPressStartX = 0f
    private var longPressStartY = 0f
    private var speedLockTarget: View? = null
    private var longPressSpeedListener: ((Boolean) -> Unit)? = null
    /**
     * A circle must reach a radius of 32dp, which is 96px at density 3.
     */
    private val nightVolumeCircleTracker = CircleGestureTracker(minRadiusPx = 32f * density)
    private var isNightVolumeGestureEnabled = false
    /**
     * Set once the path looks curved; while it is true, the circle tracker consumes the touch
     * stream.
     */
    private var isNightVolumeCircleActive = false
    private var nightVolumeFeedbackListener: ((Float) -> Unit)? = null
    /**
     * Posted on ACTION_DOWN to run after the long-press timeout. Moving past the slop or finishing
     * the session removes it. The controller and config are checked again here because either may
     * have changed during the delay.
     */
    private val longPressSpeedRunnable = Runnable {
        val gestureController = controller?.takeUnless { it.isReleased } ?: return@Runnable
        if (!gestureControls.enabled || !gestureControls.longPressAdjustsSpeed || width <= 0) return@Runnable
        speedSession.begin(gestureController.snapshot().playbackSpeed)
        parent?.requestDisallowInterceptTouchEvent(true)
        val uptime = SystemClock.uptimeMillis()
        // The synthetic cancel makes the detector drop the current touch, so lifting the finger
        // later is not also reported as a tap or fling.
        val cancel = MotionEvent.obtain(uptime, uptime, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        gestureDetector.onTouchEvent(cancel)
        cancel.recycle()
        // The first speed comes from where the finger went down, before any movement.
        if (speedSession.shouldAdjustSpeed) gestureController.setPlaybackSpeed(speedForTouchX(longPressStartX))
        longPressSpeedListener?.invoke(true)
        gestureController.dispatchGesture(GestureEvent(GestureKind.LONG_PRESS_SPEED))
    }
    /**
     * The detector's own long press is turned off because long presses are timed by
     * longPressSpeedRunnable.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true makes onTouchEvent report the down as handled, so dispatchTouchEvent
        // claims the touch and keeps getting the events that follow.
        override fun onDown(event: MotionEvent): Boolean = true

        override fun onDoubleTap(event: MotionEvent): Boolean {
            // The != false test rejects both a null controller and a released one.
            if (!gestureControls.enabled || controller?.isReleased != false) return false
            val listener = doubleTapListener ?: return false
            // A double tap ends any running speed session and puts back the earlier speed before
            // the listener runs.
            finishLongPressSpeed(restoreSpeed = true)
            listener.invoke()
            return true
        }

        // The events that follow a double tap are claimed only when a listener exists to act on
        // them.
        override fun onDoubleTapEvent(event: MotionEvent): Boolean =
            gestureControls.enabled && doubleTapListener != null

        // This fires only after the double-tap timeout has passed, so a double tap never also
        // toggles play and pause.
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            val gestureController = controller?.takeUnless { it.isReleased } ?: return false
            if (!gestureControls.enabled || !gestureControls.tapTogglesPlayPause) return false
            gestureController.togglePlayPause()
            gestureController.dispatchGesture(GestureEvent(GestureKind.SINGLE_TAP))
            return true
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float,
        ): Boolean {
            val gestureController = controller?.takeUnless { it.isReleased } ?: return false
            val start = e1 ?: return false
            if (!gestureControls.enabled) return false
            val deltaX = e2.x - start.x
            val deltaY = e2.y - start.y
            // Config values are in dp and are turned into px here so the thresholds match event
            // coordinates.
            val minimumDistance = gestureControls.minSwipeDistanceDp * density
            val minimumVelocity = gestureControls.minSwipeVelocityDpPerSecond * density
            // Vertical swipes are checked first. An upward swipe has a negative deltaY, so the
            // listener gets true. The swipe counts as handled even when no listener is set.
            if (abs(deltaY) > minimumDistance &&
                abs(deltaY) > abs(deltaX) &&
                abs(velocityY) >= minimumVelocity
            ) {
                verticalSwipeListener?.invoke(deltaY < 0)
                return true
            }
            // A horizontal swipe needs X to dominate and to pass both thresholds. With a 100px
            // minimum, deltaX 150 and deltaY -60 fail the vertical test and pass here as a right
            // swipe, provided velocityX is high enough.
            if (abs(deltaX) < abs(deltaY) ||
                abs(deltaX) < minimumDistance ||
                abs(velocityX) < minimumVelocity
            ) return false
            val isRight = deltaX > 0
            val action = if (isRight) gestureControls.rightSwipeAction else gestureControls.leftSwipeAction
            gestureController.performSwipeAction(action)
            gestureController.dispatchGesture(
                GestureEvent(
                    kind = if (isRight) GestureKind.SWIPE_RIGHT else GestureKind.SWIPE_LEFT,
                    action = action,
                ),
            )
            return true
        }
    }).apply { setIsLongpressEnabled(false) }

    init {
        addView(playerView)
        // Being clickable lets super.onTouchEvent consume the touches the detector declines, so
        // the rest of the stream still arrives.
        isClickable = true
        isFocusable = true
    }

    /**
     * Pending gestures are cancelled while the old controller and session are still set, so any
     * restored speed goes to the old controller.
     */
    fun bind(controller: OralTrainerController) {
        cancelPendingGestures()
        this.controller = controller
        speedSession = controller.longPressSpeedSession
        gestureControls = controller.config.gestureControls
        playerView.player = controller.player
    }

    /**
     * The cover is added at index 0, behind the player view. The player view is only made
     * transparent, so it keeps its player, and repeated enable calls never add a second cover.
     */
    fun setAudioOnly(enabled: Boolean) {
        if (enabled && audioOnlyCover == null) {
            audioOnlyCover = StarfieldView(context).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                addView(this, 0)
            }
        } else if (!enabled) audioOnlyCover?.let { removeView(it); audioOnlyCover = null }
        playerView.alpha = if (enabled) 0f else 1f
    }

    /**
     * Cancelling runs before the controller is cleared, so a running speed session can still
     * restore its speed.
     */
    fun unbind() {
        cancelPendingGestures()
        playerView.player = null
        controller = null
    }

    fun updateGestureControls(config: GestureControlsConfig) {
        // If the new config turns off long-press speed, any running session is ended and its speed
        // restored before the swap.
        if (!config.enabled || !config.longPressAdjustsSpeed) {
            finishLongPressSpeed(restoreSpeed = true)
        }
        gestureControls = config
    }

    fun setVerticalSwipeListener(listener: ((upward: Boolean) -> Unit)?) {
        verticalSwipeListener = listener
    }

    fun setDoubleTapListener(listener: (() -> Unit)?) {
        doubleTapListener = listener
    }

    fun setNightVolumeGestureEnabled(enabled: Boolean) {
        // Setting the same value again does nothing; a real change drops any partly tracked
        // circle.
        if (isNightVolumeGestureEnabled == enabled) return
        isNightVolumeGestureEnabled = enabled
        nightVolumeCircleTracker.reset()
        isNightVolumeCircleActive = false
    }

    fun isAdjustingNightVolume(): Boolean = isNightVolumeCircleActive

    fun setNightVolumeFeedbackListener(listener: ((Float) -> Unit)?) {
        nightVolumeFeedbackListener = listener
    }

    val isAdjustingPlaybackSpeed: Boolean get() = speedSession.isActive

    val isUnlockingPlaybackSpeed: Boolean get() = speedSession.isActive && speedSession.isUnlocking

    fun setLongPressSpeedLockTarget(target: View?) {
        speedLockTarget = target
    }

    fun setLongPressSpeedListener(listener: ((Boolean) -> Unit)?) {
        longPressSpeedListener = listener
    }

    /**
     * The event is copied and shifted by the gap between the two views' screen positions. With the
     * source at y=600 and this view at y=200, a touch at y=50 becomes y=450 here. The copy is
     * recycled in finally, even on the early returns.
     */
    fun forwardGestureFrom(source: View, event: MotionEvent): Boolean {
        if (controller?.isReleased != false || !gestureControls.enabled) return false
        val sourceLocation = IntArray(2)
        source.getLocationOnScreen(sourceLocation)
        val ownLocation = IntArray(2)
        getLocationOnScreen(ownLocation)
        val forwarded = MotionEvent.obtain(event)
        forwarded.offsetLocation(
            (sourceLocation[0] - ownLocation[0]).toFloat(),
            (sourceLocation[1] - ownLocation[1]).toFloat(),
        )
        return try {
            if (trackNightVolumeCircle(forwarded)) return true
            if (handleLongPressSpeed(forwarded)) return true
            gestureDetector.onTouchEvent(forwarded)
        } finally {
            forwarded.recycle()
        }
    }

    /**
     * The circle tracker runs first because it can cancel a pending long press, and the long-press
     * handler can in turn hide a touch from the detector.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (trackNightVolumeCircle(event)) return true
        if (handleLongPressSpeed(event)) return true
        return gestureDetector.onTouchEvent(event) || super.dispatchTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = super.onTouchEvent(event)

    /**
     * The player is detached from the view here; onAttachedToWindow reconnects it if the
     * controller is still live.
     */
    override fun onDetachedFromWindow() {
        cancelPendingGestures()
        playerView.player = null
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        controller?.takeUnless { it.isReleased }?.let { playerView.player = it.player }
    }

    /**
     * Clears circle tracking, ends any speed session with restore, and resets the detector with a
     * synthetic cancel.
     */
    private fun cancelPendingGestures() {
        nightVolumeCircleTracker.reset()
        isNightVolumeCircleActive = false
        finishLongPressSpeed(restoreSpeed = true)
        val uptime = SystemClock.uptimeMillis()
        val cancel = MotionEvent.obtain(uptime, uptime, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        try {
            gestureDetector.onTouchEvent(cancel)
        } finally {
            cancel.recycle()
        }
    }

    /**
     * Returns true only for events that belong to an active session, so a down is never consumed
     * here and the other stages still see it.
     */
    private fun handleLongPressSpeed(event: MotionEvent): Boolean {
        if (!gestureControls.enabled || !gestureControls.longPressAdjustsSpeed) return false
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Any leftover session from an earlier touch is ended and its speed restored
                // before the new long-press timer starts.
                finishLongPressSpeed(restoreSpeed = true)
                longPressStartX = event.x
                longPressStartY = event.y
                postDelayed(longPressSpeedRunnable, longPressTimeoutMs)
                false
            }
            MotionEvent.ACTION_MOVE -> if (speedSession.isActive) {
                // Entering the lock target lets the session pick a speed, and any speed it returns
                // is applied.
                if (isOverSpeedLockTarget(event)) applySpeedTarget()
                if (speedSession.shouldAdjustSpeed) {
                    controller?.setPlaybackSpeed(speedForTouchX(event.x))
                }
                true
            } else {
                // Moving past the slop on either axis before the timeout cancels the pending long
                // press, so drags and swipes reach the detector.
                if (
                    abs(event.x - longPressStartX) > touchSlop ||
                    abs(event.y - longPressStartY) > touchSlop
                ) {
                    removeCallbacks(longPressSpeedRunnable)
                }
                false
            }
            // A second finger going down ends the session just as a cancel does.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN,
            -> {
                val wasActive = speedSession.isActive
                if (wasActive && event.actionMasked == MotionEvent.ACTION_UP && isOverSpeedLockTarget(event)) {
                    applySpeedTarget()
                }
                // Only a plain lift keeps the current speed; a cancel or a second finger puts back
                // the earlier speed.
                finishLongPressSpeed(restoreSpeed = event.actionMasked != MotionEvent.ACTION_UP)
                // Returning the earlier active state hides the lift of a long press from the
                // detector, so it is not read as a tap.
                wasActive
            }
            else -> false
        }
    }

    /**
     * Can be called when no session runs: then it only removes the pending runnable, because the
     * parent and the listener are told only when a session was active.
     */
    private fun finishLongPressSpeed(restoreSpeed: Boolean) {
        removeCallbacks(longPressSpeedRunnable)
        val wasActive = speedSession.isActive
        speedSession.finish(restoreSpeed)?.let { controller?.setPlaybackSpeed(it) }
        if (wasActive) {
            parent?.requestDisallowInterceptTouchEvent(false)
            longPressSpeedListener?.invoke(false)
        }
    }

    private fun applySpeedTarget() {
        speedSession.enterTarget()?.let { controller?.setPlaybackSpeed(it) }
    }

    /**
     * The test is done in screen coordinates: the target's bounds come from its screen position,
     * and the event is shifted by this view's screen position. A hidden or zero-size target never
     * matches.
     */
    private fun isOverSpeedLockTarget(event: MotionEvent): Boolean {
        val target = speedLockTarget
        if (target == null || !target.isShown || target.width <= 0 || target.height <= 0) return false
        val targetLocation = IntArray(2)
        target.getLocationOnScreen(targetLocation)
        val bounds = Rect(
            targetLocation[0],
            targetLocation[1],
            targetLocation[0] + target.width,
            targetLocation[1] + target.height,
        )
        val ownLocation = IntArray(2)
        getLocationOnScreen(ownLocation)
        val screenX = event.x + ownLocation[0]
        val screenY = event.y + ownLocation[1]
        return bounds.contains(screenX.toInt(), screenY.toInt())
    }

    /**
     * With width 1000, half is 500. x=100 gives ratio 0.8, so the slower speed; x=300 gives 0.4,
     * so slow; x=600 gives fast; x=900 gives faster. x at exactly the middle goes to the fast
     * side, and an unmeasured view uses the near speeds.
     */
    private fun speedForTouchX(x: Float): Float {
        val half = width / 2f
        val distanceRatio = if (half <= 0f) 0f else (abs(x - half) / half)
        val far = distanceRatio >= 0.5f
        return if (x < half) {
            if (far) gestureControls.longPressSlowerSpeed else gestureControls.longPressSlowSpeed
        } else {
            if (far) gestureControls.longPressFasterSpeed else gestureControls.longPressFastSpeed
        }
    }

    /**
     * Night-rest volume gesture: each recognized circle raises the night volume.
     * The gesture is unavailable outside the night-rest period.
     */
    private fun trackNightVolumeCircle(event: MotionEvent): Boolean {
        val gestureController = controller
        // Whenever the gesture is unavailable, tracking is cleared, so points never carry over
        // from a period when it was off.
        if (!isNightVolumeGestureEnabled || gestureController == null || gestureController.isReleased ||
            !gestureControls.enabled || !gestureController.isNightRestPeriod()
        ) {
            nightVolumeCircleTracker.reset()
            isNightVolumeCircleActive = false
            return false
        }
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A down starts a new path but is not consumed, so the other stages still start
                // their own tracking.
                nightVolumeCircleTracker.begin(event.x, event.y)
                isNightVolumeCircleActive = false
                false
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Batched historical samples are fed in order before the current point, so fast
                // strokes keep their shape.
                for (historyIndex in 0 until event.historySize) {
                    trackNightVolumePoint(event.getHistoricalX(historyIndex), event.getHistoricalY(historyIndex), event)
                }
                trackNightVolumePoint(event.x, event.y, event)
                // Read after tracking, so the very event on which the path first looks curved is
                // already consumed.
                val wasCircle = isNightVolumeCircleActive
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    nightVolumeCircleTracker.reset()
                    isNightVolumeCircleActive = false
                    if (wasCircle) parent?.requestDisallowInterceptTouchEvent(false)
                }
                wasCircle
            }
            MotionEvent.ACTION_CANCEL -> {
                nightVolumeCircleTracker.reset()
                val wasCircle = isNightVolumeCircleActive
                isNightVolumeCircleActive = false
                if (wasCircle) parent?.requestDisallowInterceptTouchEvent(false)
                wasCircle
            }
            else -> false
        }
    }

    /**
     * The first curved or recognized point takes over the touch: the speed session ends, the
     * detector is cancelled and the parent stops intercepting.
     */
    private fun trackNightVolumePoint(x: Float, y: Float, event: MotionEvent) {
        val recognized = nightVolumeCircleTracker.track(x, y)
        if (!isNightVolumeCircleActive && (recognized || nightVolumeCircleTracker.isCurved())) {
            finishLongPressSpeed(restoreSpeed = true)
            val cancel = MotionEvent.obtain(event).also { it.action = MotionEvent.ACTION_CANCEL }
            gestureDetector.onTouchEvent(cancel)
            cancel.recycle()
            isNightVolumeCircleActive = true
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        // Each recognized circle raises the volume once. The tracker restarts from the last point,
        // so circling on counts again.
        if (recognized) {
            controller?.let { gestureController ->
                gestureController.increaseNightVolume()
                nightVolumeFeedbackListener?.invoke(gestureController.volume)
            }
        }
    }

    /**
     * Keeps the points of the current stroke and their running path length, and judges from them
     * whether the stroke is starting to curve or has closed a full circle.
     */
    private class CircleGestureTracker(private val minRadiusPx: Float) {
        private val points = mutableListOf<PointF>()
        private var pathLengthPx = 0f

        /**
         * Early check: the path must be longer than the minimum radius, turn by at least 60
         * degrees, have a bounding box no more than twice as long as it is wide, and end closer to
         * its start than 90% of its length, which rules out straight strokes.
         */
        fun isCurved(): Boolean {
            if (pathLengthPx <= minRadiusPx) return false
            val measurement = measurement()
            val aspect = max(measurement.width, measurement.height) /
                max(1f, min(measurement.width, measurement.height))
            return abs(measurement.angleSum) >= PI.toFloat() / 3f &&
                aspect <= 2f &&
                measurement.closure < pathLengthPx * 0.9f
        }

        fun begin(x: Float, y: Float) {
            reset()
            points += PointF(x, y)
        }

        /**
         * Points closer than 1px to the last one are dropped and add nothing to the path length.
         */
        fun track(x: Float, y: Float): Boolean {
            val previous = points.lastOrNull()
            if (previous != null) {
                val distance = hypot((x - previous.x).toDouble(), (y - previous.y).toDouble()).toFloat()
                if (distance < 1f) return false
                pathLengthPx += distance
            }
            val point = PointF(x, y)
            points += point
            // After a match the stroke restarts from the matching point, so the next circle is
            // measured from there.
            return if (recognize()) {
                reset()
                points += point
                true
            } else {
                false
            }
        }

        fun reset() {
            points.clear()
            pathLengthPx = 0f
        }

        /**
         * A full circle needs at least 8 points, a turn of at least 1.7π (306 degrees), the
         * minimum radius, an aspect of at most 2, a path of at least three times the largest
         * radius, and ends within 0.65 of that radius. A radius-50px circle has a path near 314px,
         * which passes the 150px limit.
         */
        private fun recognize(): Boolean {
            if (points.size < 8) return false
            val measurement = measurement()
            val aspect = max(measurement.width, measurement.height) /
                max(1f, min(measurement.width, measurement.height))
            return abs(measurement.angleSum) >= PI.toFloat() * 17f / 10f &&
                measurement.maxRadius >= minRadiusPx &&
                aspect <= 2f &&
                pathLengthPx >= measurement.maxRadius * 3f &&
                measurement.closure <= measurement.maxRadius * 0.65f
        }

        private fun measurement(): Measurement {
            // The center is the average of all points, and angles and radii are measured around
            // it.
            val centerX = points.sumOf { it.x.toDouble() }.toFloat() / points.size
            val centerY = points.sumOf { it.y.toDouble() }.toFloat() / points.size
            val radii = points.map { hypot((it.x - centerX).toDouble(), (it.y - centerY).toDouble()).toFloat() }
            var previousAngle = Math.atan2(
                (points.first().y - centerY).toDouble(),
                (points.first().x - centerX).toDouble(),
            ).toFloat()
            var angleSum = 0f
            for (index in 1 until points.size) {
                val angle = Math.atan2(
                    (points[index].y - centerY).toDouble(),
                    (points[index].x - centerX).toDouble(),
                ).toFloat()
                var delta = angle - previousAngle
                // Each step is wrapped into the range -π to π, so crossing the atan2 seam counts
                // as a small turn: going from 170 to -170 degrees adds +20 degrees, not -340.
                while (delta > PI.toFloat()) delta -= (2 * PI).toFloat()
                while (delta < -PI.toFloat()) delta += (2 * PI).toFloat()
                angleSum += delta
                previousAngle = angle
            }
            val first = points.first()
            val last = points.last()
            return Measurement(
                angleSum = angleSum,
                maxRadius = radii.max(),
                minRadius = radii.min(),
                width = points.maxOf { it.x } - points.minOf { it.x },
                height = points.maxOf { it.y } - points.minOf { it.y },
                closure = hypot((last.x - first.x).toDouble(), (last.y - first.y).toDouble()).toFloat(),
            )
        }

        private data class Measurement(
            val angleSum: Float,
            val maxRadius: Float,
            val minRadius: Float,
            val width: Float,
            val height: Float,
            val closure: Float,
        )
    }
}
