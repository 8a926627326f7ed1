/*
 * The TRAIN jobs (shared/JOBS.md 13-18, 20, 21) through MainActivity against the backend
 * stand-in, with a finger on the player view: play and pause, the seek bar, sentence mode and
 * swipes, long-press speed, Chinese subtitles, the sentence explanation, the night rest volume,
 * landscape and the audio-only cover. The local hour is set per test (the night rest reads it).
 */
package cn.solvelor.oraltrainer

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Switch
import cn.solvelor.oraltrainer.AppHarness.find
import cn.solvelor.oraltrainer.AppHarness.waitUntil
import cn.solvelor.oraltrainer.PlaybackFormat.time
import cn.solvelor.oraltrainer.ScreenDriver.exact
import cn.solvelor.oraltrainer.ScreenDriver.tap
import cn.solvelor.oraltrainer.ScreenDriver.waitText
import cn.solvelor.oraltrainer.TrainDriver.clickCourse
import cn.solvelor.oraltrainer.TrainDriver.count
import cn.solvelor.oraltrainer.TrainDriver.localHour
import cn.solvelor.oraltrainer.TrainDriver.openCourse
import cn.solvelor.oraltrainer.TrainDriver.openTrain
import cn.solvelor.oraltrainer.TrainDriver.playUntil
import cn.solvelor.oraltrainer.TrainDriver.record
import cn.solvelor.oraltrainer.TrainDriver.state
import cn.solvelor.oraltrainer.TrainDriver.stroke
import cn.solvelor.oraltrainer.TrainDriver.swipe
import cn.solvelor.oraltrainer.TrainDriver.tapOnce
import cn.solvelor.oraltrainer.TrainDriver.touch
import cn.solvelor.oraltrainer.TrainDriver.trainer
import cn.solvelor.oraltrainer.TrainDriver.ui
import cn.solvelor.oraltrainer.sdk.StarfieldView
import java.time.Duration
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrainJobsTest {
    /**
     * The backend's request log keeps every test's requests, so the tests compare counts taken
     * before and after an action rather than absolute counts.
     */
    private val backend = AppHarness.backend()
    /**
     * Sentence texts and times are read from the first course, which the assertions treat as the
     * one that openTrain opens.
     */
    private val course = backend.courses[0]
    /**
     * JUnit builds a new instance for each test, so this captures the default zone before
     * daytime() changes it, and restoreZone puts it back afterwards.
     */
    private val zone = TimeZone.getDefault()

    /**
     * Noon keeps the night rest off. Controllers read the zone when they are built, so this has to
     * run before any launch. job18 switches to 23:00 itself before its second launch.
     */
    @Before fun daytime() = localHour(12)

    /**
     * Without this, the offset zone chosen by localHour would leak into later test classes.
     */
    @After fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Builds the expected sentence meta text: a 1-based index, a fixed total of four, then the
     * start and end times from PlaybackFormat.time, separated by two spaces. For index 0 the text
     * begins "第 1 / 4 句  ".
     */
    private fun meta(index: Int) = course.sentences[index].let {
        "第 ${index + 1} / 4 句  ${time(it.startMs)}-${time(it.endMs)}"
    }

    /**
     * Searches the whole decor view for the first Switch whose label matches exactly. It throws
     * NoSuchElementException if there is none.
     */
    private fun switch(activity: MainActivity, text: String) =
        AppHarness.views(activity.window.decorView).filterIsInstance<Switch>().first { it.text == text }

    /** Plays until the current sentence has played to its end and started over. */
    private fun playsALoop(activity: MainActivity, index: Int) {
        // The condition needs a loop to have happened: the position must have come within 60 ms of
        // the sentence end and then fallen back below start + 300 ms. For a sentence at 1000–3000,
        // that means furthest ≥ 2940 and then a position below 1300.
        val sentence = course.sentences[index]
        // The furthest position must be kept because the position has already wrapped back near
        // the start by the time the condition can see the loop.
        var furthest = 0L
        playUntil(activity) {
            val position = activity.trainer.snapshot().positionMs
            furthest = maxOf(furthest, position)
            furthest >= sentence.endMs - 60 && position < sentence.startMs + 300
        }
        // Still on the same sentence and still playing, so it looped rather than moved on or
        // stopped.
        assertEquals(index, activity.trainer.currentSentence()!!.index)
        assertTrue(activity.trainer.snapshot().playWhenReady)
    }

    @Test
    fun job13_tapPlaysAndPausesAndTheSeekBarPreviewsWhileDragging() {
        // openTrain signs in, opens Daily Greetings and waits until its sentences are loaded.
        val activity = openTrain()
        val b = activity.ui
        val duration = activity.trainer.snapshot().durationMs
        // The player's duration may differ from the catalog's by up to 50 ms.
        assertEquals(course.durationMs.toDouble(), duration.toDouble(), 50.0)
        val total = time(duration)
        assertEquals("1x", b.speedText.text.toString())
        // tapOnce lets the double-tap timeout pass, so the view treats this as a single tap, which
        // toggles play.
        tapOnce(b.playerView)
        assertTrue(activity.trainer.snapshot().playWhenReady)
        playUntil(activity) { b.statusText.text == "播放中 · 第 1 句" }
        playUntil(activity) { activity.trainer.snapshot().positionMs > course.sentences[0].startMs + 1000 }
        // While playing, the time text joins the position, the total and the long-press hint.
        assertEquals("${time(activity.trainer.snapshot().positionMs)} / ${total}长按调整倍速", b.timeText.text.toString())
        tapOnce(b.playerView)
        assertFalse(activity.trainer.snapshot().playWhenReady)
        playUntil(activity) { b.statusText.text == "已暂停 · 第 1 句" }

        // Dragging the seek bar previews the time and holds it; letting go seeks there.
        val bar = b.progressBar
        val y = bar.height / 2f
        val down = SystemClock.uptimeMillis()
        // The drag starts just inside the bar's left padding, where the track begins.
        touch(bar, MotionEvent.ACTION_DOWN, bar.paddingLeft + 2f, y, down)
        // Moving the finger without lifting it only previews. The seek happens on ACTION_UP.
        touch(bar, MotionEvent.ACTION_MOVE, bar.width * 0.8f, y, down)
        // Progress runs from 0 to 1000. For example, a 12000 ms duration at progress 800 gives a
        // 9600 ms target.
        val target = duration * bar.progress / 1000
        // 80% of the view width lands somewhat off 800 because of the padding, so a band of values
        // is accepted.
        assertTrue("${bar.progress}", bar.progress in 700..850)
        val preview = "${time(target)} / ${total}长按调整倍速"
        assertEquals(preview, b.timeText.text.toString())
        // 600 ms pass with the finger still down, and the preview must not be overwritten by
        // playback updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(preview, b.timeText.text.toString())
        touch(bar, MotionEvent.ACTION_UP, bar.width * 0.8f, y, down)
        // The expected sentence is the last one that starts at or before the target.
        val index = course.sentences.indexOfLast { it.startMs <= target }
        assertEquals(meta(index), b.sentenceMetaText.text.toString())
        // A target in the gap after a sentence's end is clamped to that end, within 30 ms.
        assertEquals(minOf(target, course.sentences[index].endMs).toDouble(),
            activity.trainer.snapshot().positionMs.toDouble(), 30.0)
    }

    @Test
    fun job14_sentenceModeLoopsOrContinuesAndSwipesMoveBetweenSentences() {
        val activity = openTrain()
        val b = activity.ui
        assertEquals(meta(0), b.sentenceMetaText.text.toString())
        // Continuous play starts off, so sentence mode loops the current sentence.
        assertFalse(switch(activity, "连续播放").isChecked)
        tapOnce(b.playerView)
        playsALoop(activity, 0)

        // Three right swipes from the first sentence reach the fourth and last one.
        repeat(3) { swipe(b.playerView, right = true) }
        assertEquals("已跳到下一句", b.statusText.text.toString())
        assertEquals(meta(3), b.sentenceMetaText.text.toString())
        // On the last sentence a right swipe steps forward within it.
        swipe(b.playerView, right = true)
        assertEquals(meta(3), b.sentenceMetaText.text.toString())
        swipe(b.playerView, right = false)
        assertEquals("已跳到上一句", b.statusText.text.toString())
        assertEquals(meta(2), b.sentenceMetaText.text.toString())
        // A stroke shorter than a swipe moves nothing.
        stroke(b.playerView, listOf(100f to 90f, 120f to 90f, 140f to 90f))
        assertEquals(meta(2), b.sentenceMetaText.text.toString())
        // After the swipes the player still loops whichever sentence it landed on.
        playsALoop(activity, 2)

        switch(activity, "连续播放").performClick()
        assertEquals("已开启连续播放，将按句子顺序连续播放", b.statusText.text.toString())
        // With continuous play on, playback moves from sentence three into sentence four by
        // itself.
        playUntil(activity) { b.sentenceMetaText.text == meta(3) }
        switch(activity, "连续播放").performClick()
        assertEquals("已关闭连续播放，将循环播放当前句子", b.statusText.text.toString())
        // Switched off again, the last sentence loops instead of ending.
        playsALoop(activity, 3)
    }

    @Test
    fun job15_longPressSetsTheSpeedByFingerAndTheTimeTextLocksIt() {
        val activity = openTrain()
        val b = activity.ui
        val player = b.playerView
        val y = player.height / 2f
        // Reads the snapshot on every call, so each assertion sees the current speed.
        val speed = { activity.trainer.snapshot().playbackSpeed }
        // Presses and then idles past the long-press timeout so the long press fires. The finger
        // stays down for the moves that follow.
        val hold = { x: Float ->
            touch(player, MotionEvent.ACTION_DOWN, x, y)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        }
        // Both positions are on screen, but touches sent to the player use its own coordinates.
        // onTime is therefore a point in player coordinates that lies 5 px inside the time text's
        // left edge, at its vertical middle.
        val at = IntArray(2).also(b.timeText::getLocationOnScreen)
        val own = IntArray(2).also(player::getLocationOnScreen)
        val onTime = (at[0] - own[0] + 5f) to (at[1] - own[1] + b.timeText.height / 2f)
        // The status text can change several times inside one call, so every value is recorded
        // rather than only the last one.
        val statuses = record(b.statusText)
        // Far left is the slowest speed; the time text offers the lock. Lifted elsewhere: 1x again.
        hold(player.width * 0.1f)
        // The finger at 10% of the width gives 0.5x. The moves below give 2x at 90% and 1.5x at
        // 60%.
        assertEquals(0.5f, speed())
        assertTrue("变速播放中" in statuses)
        assertEquals("滑动到这里锁定倍速(左右滑动调整倍速)", b.timeText.text.toString())
        touch(player, MotionEvent.ACTION_MOVE, player.width * 0.9f, y)
        assertEquals(2f, speed())
        touch(player, MotionEvent.ACTION_MOVE, player.width * 0.6f, y)
        assertEquals(1.5f, speed())
        // Lifting the finger anywhere other than the time text drops the speed back to 1x.
        touch(player, MotionEvent.ACTION_UP, player.width * 0.6f, y)
        assertEquals(1f, speed())
        assertTrue(b.timeText.text.endsWith("长按调整倍速"))

        // Slid onto the time text, the speed stays after lifting.
        hold(player.width * 0.6f)
        touch(player, MotionEvent.ACTION_MOVE, onTime.first, onTime.second)
        touch(player, MotionEvent.ACTION_UP, onTime.first, onTime.second)
        assertEquals(1.5f, speed())
        // The speed label is checked only after the main looper has run another 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("1.5x", b.speedText.text.toString())

        // The next long press unlocks: the finger leaves the speed alone until the time text resets it.
        hold(player.width * 0.1f)
        assertEquals("滑动到这里解锁倍速", b.timeText.text.toString())
        assertEquals(1.5f, speed())
        // While unlocking, sliding onto the time text resets the speed to 1x.
        touch(player, MotionEvent.ACTION_MOVE, onTime.first, onTime.second)
        assertEquals(1f, speed())
        touch(player, MotionEvent.ACTION_UP, onTime.first, onTime.second)
        // After the unlock, a new long press behaves like the first one did: the time text offers
        // the lock again and the finger sets the speed.
        hold(player.width * 0.9f)
        assertEquals("滑动到这里锁定倍速(左右滑动调整倍速)", b.timeText.text.toString())
        assertEquals(2f, speed())
        // A cancelled gesture resets the speed just as a lift elsewhere does.
        touch(player, MotionEvent.ACTION_CANCEL, player.width * 0.9f, y)
        assertEquals(1f, speed())
    }

    @Test
    fun job16_chineseSubtitlesAreFetchedAndShownPerSentenceOrTheirErrorIs() {
        val activity = openTrain()
        val b = activity.ui
        // The Chinese line stays hidden until the subtitle switch is turned on.
        assertEquals(View.GONE, b.sentenceZhText.visibility)
        val translation = "POST /api/v1/videos/${course.hash}/subtitle-translation"
        // This is a baseline, because the request log also holds requests from earlier tests.
        val posted = backend.count { it == translation }
        switch(activity, "中文字幕").performClick()
        assertEquals(View.VISIBLE, b.sentenceZhText.visibility)
        assertEquals("正在翻译中文字幕…", b.sentenceZhText.text.toString())
        // The backend returns each sentence's text with a fixed prefix, so the expected
        // translation can be built from the source text.
        waitUntil { b.sentenceZhText.text == "【译】Good morning, how are you?" }
        // Translations are stored on every sentence of the item, not only the one shown.
        waitUntil { activity.trainer.currentTrainingItem()!!.sentences.all { it.zhText == "【译】${it.text}" } }
        assertTrue(backend.count { it == translation } > posted)
        swipe(b.playerView, right = true)
        // The second sentence's translation shows straight away, without another wait, because it
        // arrived with the others.
        assertEquals("【译】I am fine, thank you.", b.sentenceZhText.text.toString())
        switch(activity, "中文字幕").performClick()
        assertEquals(View.GONE, b.sentenceZhText.visibility)

        // Another course's translation keeps failing until the polling gives up.
        val meeting = backend.courses[1]
        // Matching by suffix counts the request whatever its method is.
        val path = "/api/v1/videos/${meeting.hash}/subtitle-translation"
        val asked = backend.count { it.endsWith(path) }
        // 1000 failures are enough that every poll in this test fails.
        backend.fail(path, 500, times = 1000)
        // The finally clears the failures even if an assertion throws, so later tests get a
        // working backend.
        try {
            tap(activity, "课程")
            openCourse(activity, "Business Meeting")
            switch(activity, "中文字幕").performClick()
            assertEquals("正在翻译中文字幕…", activity.ui.sentenceZhText.text.toString())
            // Two more requests show that polling has retried at least once.
            waitUntil { backend.count { it.endsWith(path) } >= asked + 2 }
            // Turned off while the polling waits, the request is cancelled without an error.
            switch(activity, "中文字幕").performClick()
            // The sleep gives the background cancellation time to finish, and idling the main
            // looper then delivers whatever it posted. No error may result.
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("", activity.state.chineseTranslationError)
            val again = backend.count { it.endsWith(path) }
            switch(activity, "中文字幕").performClick()
            // Turning the switch on again restarts polling from scratch.
            waitUntil { backend.count { it.endsWith(path) } >= again + 2 }
            // Moving the main looper clock 16 minutes forward makes the polling give up, and only
            // then is the failure text shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
            waitUntil { activity.ui.sentenceZhText.text == "中文字幕翻译失败" }
        } finally {
            backend.clearFailures()
        }
    }

    @Test
    fun job17_explainingTheSentenceShowsKeepsAndRegeneratesItsExplanation() {
        val activity = openTrain()
        // The button is nullable in the bindings, so a layout without it fails the test here.
        val explain = activity.ui.explainSentenceButton!!
        val requests = { backend.count { it == "POST /api/v1/sentences/explain" } }
        // Playback starts first so the test can check that explaining pauses it.
        tapOnce(activity.ui.playerView)
        explain.performClick()
        assertFalse(activity.trainer.snapshot().playWhenReady)
        // exact matches the whole text. find is used below where the text may be part of a longer
        // string.
        assertNotNull(exact(activity, "句子讲解"))
        assertNotNull(exact(activity, course.sentences[0].text))
        assertNotNull(exact(activity, "AI 正在讲解这句话…"))
        waitText(activity, "疑问句，共 5 个词")
        // Each regeneration is another request, and the reply names which generation it is.
        tap(activity, "重新讲解")
        waitText(activity, "第 2 次生成")
        tap(activity, "关闭")
        assertNull(exact(activity, "句子讲解"))
        // Reopened, the kept explanation shows without asking again.
        val asked = requests()
        explain.performClick()
        assertNotNull(find(activity, "第 2 次生成"))
        tap(activity, "关闭")
        // Reopening the dialog made no new request, so the explanation kept for that sentence was
        // reused.
        assertEquals(asked, requests())

        // The next sentence has its own; a failure shows its error and can be retried.
        swipe(activity.ui.playerView, right = true)
        // The retry below is expected to succeed, so this failure must not outlast the first
        // request.
        backend.fail("/api/v1/sentences/explain", 500)
        explain.performClick()
        waitText(activity, "讲解失败：")
        assertNotNull(find(activity, "HTTP 500"))
        tap(activity, "重新讲解")
        waitText(activity, "陈述句，共 5 个词")
        // The new sentence's explanation replaced the one kept for the first sentence.
        assertNull(find(activity, "第 2 次生成"))
        tap(activity, "关闭")
    }

    /** A circle of radius 60 px drawn once round the middle of [view]. */
    private fun circle(view: View) {
        // The points are at angles of i × 15° for i = 0 to 24, so the first and last both sit at
        // angle 0 and close the circle. stroke sends a down at the first point, 23 moves and an up
        // at the last, 10 ms apart.
        val (cx, cy) = view.width / 2f to view.height / 2f
        stroke(view, (0..24).map { i -> (cx + 60 * cos(i * Math.PI / 12)).toFloat() to (cy + 60 * sin(i * Math.PI / 12)).toFloat() })
    }

    @Test
    fun job18_nightRestLowersTheVolumeAsPlayedAndACircleRaisesIt() {
        // In the day the volume controls stay hidden.
        val day = AppHarness.launch(loggedIn = true)
        openCourse(day.get(), "Daily Greetings")
        assertEquals(View.GONE, day.get().ui.volumeControls!!.visibility)
        // The day activity is torn down before the hour changes, because a controller reads the
        // zone only when it is built.
        day.pause().stop().destroy()
        localHour(23)
        val first = AppHarness.launch(loggedIn = true)
        val activity = first.get()
        openCourse(activity, "Daily Greetings")
        val b = activity.ui
        assertEquals(View.VISIBLE, b.volumeControls!!.visibility)
        assertEquals("App 音量 100%", b.volumeText!!.text.toString())
        // The countdown starts at 05:00 and does not run until playback starts.
        assertEquals("夜间自动降音量：再播放 05:00 降低 5%（等待播放）", b.nightVolumeText!!.text.toString())
        // Played on (continuously), the volume drops 5% after 5 minutes.
        switch(activity, "连续播放").performClick()
        // Robolectric's clock moves with idleFor, so this measures simulated time, not wall time.
        val start = SystemClock.elapsedRealtime()
        tapOnce(b.playerView)
        // Five simulated minutes at 200 ms per step take about 1500 steps, which fits inside the
        // 120 s wall-clock limit.
        playUntil(activity, stepMs = 200, timeoutMs = 120_000) { activity.trainer.volume < 1f }
        // The 5% drop must land between 300 and 320 simulated seconds after the tap.
        assertTrue(SystemClock.elapsedRealtime() - start in 300_000..320_000)
        assertEquals(0.95f, activity.trainer.volume, 0.001f)
        assertEquals("App 音量 95%", b.volumeText!!.text.toString())
        // Playback is paused before the activity is destroyed.
        tapOnce(b.playerView)

        // The volume is kept across a restart; a circle on the player raises it again.
        first.pause().stop().destroy()
        // This launch is built directly, not through AppHarness, and shows the volume restored
        // from the stored preference.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openCourse(second, "Daily Greetings")
        assertEquals("App 音量 95%", second.ui.volumeText!!.text.toString())
        val statuses = record(second.ui.statusText)
        circle(second.ui.playerView)
        assertTrue(statuses.toString(), "画圈调高音量：App 音量 100%" in statuses)
        assertEquals("App 音量 100%", second.ui.volumeText!!.text.toString())
        // Drawing the circle raised the volume without starting playback.
        assertFalse(second.trainer.snapshot().playWhenReady)
        // The default of 0 means a missing key would fail this check rather than pass it.
        assertEquals(1f, second.getSharedPreferences("playback", Context.MODE_PRIVATE).getFloat("app_volume", 0f))
    }

    @Test
    fun job20_landscapeShowsSubtitlesOverTheVideoAndBackReturnsToPortrait() {
        val controller = AppHarness.launch(loggedIn = true)
        val activity = controller.get()
        openCourse(activity, "Daily Greetings")
        // The button is looked up again on each call because its description changes with the
        // orientation and the page may be rebuilt.
        val rotate = { AppHarness.views(activity.window.decorView).first { it.contentDescription == "横屏播放" || it.contentDescription == "退出横屏" } }
        assertEquals("横屏播放", rotate().contentDescription)
        rotate().performClick()
        // Clicking only requests landscape. Robolectric does not rotate by itself, so the
        // qualifiers are set and the configuration change is pushed by hand.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
        // 100 ms of main-looper time lets the landscape page settle before it is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val b = activity.ui
        assertEquals("退出横屏", rotate().contentDescription)
        assertNull("no tab bar", exact(activity, "课程"))
        val subtitles = b.landscapeSubtitleScroll!!
        assertEquals(View.VISIBLE, subtitles.visibility)
        // In landscape the sentence text moves into the subtitle scroll.
        assertTrue(AppHarness.views(subtitles).contains(b.sentenceText))
        assertEquals(course.sentences[0].text, b.sentenceText.text.toString())
        // The subtitles share a parent with the player view, which places them over the video.
        assertTrue("over the video", AppHarness.views(b.playerView.parent as View).contains(subtitles))
        // A swipe over the subtitles reaches the player.
        swipe(subtitles, right = true)
        // The swipe passed through the subtitles to the player and moved to the second sentence.
        assertEquals(meta(1), b.sentenceMetaText.text.toString())

        // In landscape, back returns to portrait instead of finishing the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertFalse(activity.isFinishing)
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
        assertEquals("横屏播放", rotate().contentDescription)
        // The portrait layout has no landscape subtitle scroll, so that binding is null.
        assertNull(activity.ui.landscapeSubtitleScroll)
        assertNotNull(exact(activity, "课程"))
        // The current sentence survived both configuration changes.
        assertEquals(meta(1), activity.ui.sentenceMetaText.text.toString())
    }

    @Test
    fun job21_audioCoursesShowTheStarfieldAndOthersThePicture() {
        val activity = openTrain()
        // The cover counts as audio-only when the player's first child is the starfield and the
        // inner player view is fully transparent. ui is read on every call because the page gets
        // rebuilt.
        val audioOnly = { activity.ui.playerView.let { it.getChildAt(0) is StarfieldView && it.playerView.alpha == 0f } }
        assertTrue(audioOnly())
        // A rebuilt page keeps the cover.
        tap(activity, "阅读")
        tap(activity, "训练")
        assertTrue(audioOnly())
        // Travel Phrases names no content type, so it counts as video.
        tap(activity, "课程")
        // clickCourse does not idle the looper, and the check below runs straight after the click.
        clickCourse(activity, "Travel Phrases")
        assertFalse(audioOnly())
        // For a video course, the starfield is gone and the picture is fully opaque.
        assertTrue(AppHarness.views(activity.ui.playerView).none { it is StarfieldView })
        assertEquals(1f, activity.ui.playerView.playerView.alpha)
    }
}
