/*
 * Helpers of the COURSE, TRAIN and READING tests: reach the activity's training controller and
 * bindings, open a course from the catalog, let the player run while waiting, and touch a view
 * with taps, strokes and long presses as a finger would.
 */
package cn.solvelor.oraltrainer

import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import backendstub.BackendStub
import cn.solvelor.oraltrainer.AppHarness.waitUntil
import cn.solvelor.oraltrainer.sdk.OralTrainerController
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import org.robolectric.Shadows.shadowOf

internal object TrainDriver {
    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    val MainActivity.trainer: OralTrainerController get() = field("controller")
    val MainActivity.ui: SampleBindings get() = field("bindings")
    val MainActivity.state: TrainingScreenState get() = field("screenState")

    /** Makes the local hour [hour] for controllers built from now on (their clock reads the zone). */
    fun localHour(hour: Int) {
        val offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).hour + 11, 24) - 11
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
    }

    /** Clicks the catalog card of [title] (its poster or the featured card), without idling. */
    fun clickCourse(activity: MainActivity, title: String) =
        AppHarness.views(activity.window.decorView).first { it.isShown && it.contentDescription == "播放 $title" }
            .performClick()

    /** Waits for the catalog, opens [title] and waits until its sentences are loaded. */
    fun openCourse(activity: MainActivity, title: String) {
        waitUntil { AppHarness.find(activity, title) != null }
        clickCourse(activity, title)
        waitUntil { activity.trainer.currentTrainingItem()?.title == title && activity.trainer.currentSentence() != null }
    }

    /** A new user signed in with Daily Greetings open in TRAIN. */
    fun openTrain(): MainActivity =
        AppHarness.launch(loggedIn = true).get().also { openCourse(it, "Daily Greetings") }

    /** Runs the player, then the main looper, in [stepMs] steps until [condition] holds. */
    fun playUntil(activity: MainActivity, stepMs: Long = 10, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "not reached while playing" }
            Thread.sleep(1)
            shadowOf(activity.trainer.player.playbackLooper).idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        }
    }

    /** How many requests the stand-in has had that [matches] (its log holds every test's). */
    fun BackendStub.count(matches: (String) -> Boolean): Int = synchronized(requestLog) { requestLog.count(matches) }

    /** Every text [view] is given from now on, in order. */
    fun record(view: TextView): List<String> = mutableListOf<String>().also { log ->
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { log += s.toString() }
        })
    }

    fun touch(view: View, action: Int, x: Float, y: Float, downTime: Long = SystemClock.uptimeMillis()) {
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** A finger down at the first point, moving through the others [stepMs] apart, up at the last. */
    fun stroke(view: View, points: List<Pair<Float, Float>>, stepMs: Long = 10) {
        val down = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, points[0].first, points[0].second, down)
        points.drop(1).forEachIndexed { i, (x, y) ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            touch(view, if (i == points.size - 2) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, x, y, down)
        }
    }

    /** A quick horizontal stroke across the middle of [view], rightwards or leftwards. */
    fun swipe(view: View, right: Boolean) {
        val y = view.height / 2f
        val xs = listOf(0.15f, 0.3f, 0.45f, 0.6f, 0.75f).map { it * view.width }
        stroke(view, (if (right) xs else xs.reversed()).map { it to y })
    }

    /** A single tap on [view], then the double-tap timeout passes so it counts as one tap. */
    fun tapOnce(view: View) {
        val down = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        touch(view, MotionEvent.ACTION_UP, view.width / 2f, view.height / 2f, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }
}
