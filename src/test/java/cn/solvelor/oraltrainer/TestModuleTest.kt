/*
 * The TEST module's jobs (shared/JOBS.md 24-31) through MainActivity against the backend
 * stand-in: recording and remote assessment, sentence navigation and the subtitle switch, take
 * playback over the muted sentence, merging and sharing, the history across restarts and from the
 * server, adding a word of the sentence to the vocabulary, and screen-off. The microphone, codecs
 * and muxer are the device's: the test writes each take where the recorder was told to and feeds
 * the extractor through Robolectric's shadows, as the host would.
 */
package cn.solvelor.oraltrainer

import android.Manifest.permission.RECORD_AUDIO
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import backendstub.StubMedia
import cn.solvelor.oraltrainer.AppHarness.find
import cn.solvelor.oraltrainer.AppHarness.waitUntil
import cn.solvelor.oraltrainer.ScreenDriver.exact
import cn.solvelor.oraltrainer.TestSessionController.Companion.RECORD_AUDIO_REQUEST_CODE
import cn.solvelor.oraltrainer.ScreenDriver.tap
import cn.solvelor.oraltrainer.TrainDriver.field
import cn.solvelor.oraltrainer.TrainDriver.tapOnce
import cn.solvelor.oraltrainer.TrainDriver.trainer
import cn.solvelor.oraltrainer.TrainDriver.ui
import cn.solvelor.oraltrainer.ui.VocabularyTextView
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Drives the TEST module end to end. The test stands in for the microphone by writing WAV bytes
 * into the recorder's file, and for the codec by registering extractor tracks.
 */
@RunWith(RobolectricTestRunner::class)
class TestModuleTest {
    private val backend = AppHarness.backend()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The course is chosen by title, not by position in the list.
     */
    private val course = backend.courses.first { it.title == "Daily Greetings" }

    /**
     * Reads MainActivity's attemptRecorder member through TrainDriver.field, giving access to its
     * output file and recording flag.
     */
    private val MainActivity.recorder get() = field<AttemptRecorder>("attemptRecorder")
    private fun MainActivity.status() = ui.testStatusText.text.toString()
    /**
     * Reloads from the store on each call, so assertions see what was persisted, not what is on
     * screen.
     */
    private fun MainActivity.history() = DubbingHistoryStore(this).loadSnapshot(course.hash)

    /** Signs a new user in (with or without the microphone), opens Daily Greetings and TEST. */
    private fun openTest(mic: Boolean = true): MainActivity {
        // Set before launch, so the app's permission check at the first record sees it.
        if (mic) shadowOf(app).grantPermissions(RECORD_AUDIO) else shadowOf(app).denyPermissions(RECORD_AUDIO)
        return AppHarness.launch(loggedIn = true).get().also(::selectCourseAndTest)
    }

    private fun selectCourseAndTest(activity: MainActivity) {
        waitUntil { find(activity, "Daily Greetings") != null }
        tap(find(activity, "Daily Greetings")!!)
        // The course's sentences must be loaded before TEST opens, so there is a current sentence
        // to record.
        waitUntil { activity.trainer.currentSentence() != null }
        tap(activity, "测试")
    }

    /** A PCM WAV of silence lasting [ms]; the stand-in's scorer goes by a take's length. */
    private fun wav(ms: Long): ByteArray = StubMedia.wav(ByteArray((ms * StubMedia.SAMPLE_RATE / 1000 * 2).toInt()))

    /**
     * Records the current sentence as a take [ratio] times its length, doing [during] while it
     * records, and waits for the score.
     */
    private fun record(activity: MainActivity, ratio: Double, during: () -> Unit = {}) {
        tap(activity, "开始录音")
        // Read after recording starts, so the length and index used belong to the sentence being
        // recorded even if navigation is attempted during it.
        val sentence = activity.trainer.currentSentence()!!
        // The microphone's part: the take lands where the recorder was told to write it.
        activity.recorder.field<File>("file").writeBytes(wav(((sentence.endMs - sentence.startMs) * ratio).toLong()))
        during()
        tap(activity, "停止录音")
        // The status carries a 1-based number: sentence index 1 waits for "第 2 句评测完成".
        waitUntil { activity.status().startsWith("第 ${sentence.index + 1} 句评测完成") }
    }

    /** The words a comparison text marks, in reading order. */
    private fun marked(view: TextView?): List<String> {
        val text = view!!.text as Spanned
        // getSpans gives no guaranteed order, so spans are sorted by start before their words are
        // read out.
        return text.getSpans(0, text.length, ForegroundColorSpan::class.java).sortedBy(text::getSpanStart)
            .map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() }
    }

    /** Waits while the given players and the main looper run, as the device would play them. */
    private fun waitPlaying(players: List<ExoPlayer>, condition: () -> Boolean) {
        // A 20-second wall-clock limit, separate from the looper's fake time.
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "not reached while playing" }
            // The sleep lets the player threads work; each player's looper is then run, and the
            // main looper's clock moves 10 ms so positions and listeners advance.
            Thread.sleep(1)
            players.forEach { shadowOf(it.playbackLooper).idle() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    private fun getArray(path: String): JSONArray {
        val connection = URL("${backend.baseUrl}/$path").openConnection() as HttpsURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${AppHarness.session!!.token}")
        return JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
    }

    @Test
    fun job24_twoSentencesAreRecordedKeptAndAssessed() {
        val activity = openTest()
        val b = activity.ui
        // Counts assessment POSTs under this course's sentences path, for any sentence.
        val assessments = { backend.requestLog.count { it.startsWith("POST /api/v1/videos/${course.hash}/sentences/") } }
        val before = assessments()
        // Too short a take: the last words go unheard and are marked in the reference.
        record(activity, 0.5)
        assertEquals(1, assessments() - before)
        assertTrue(b.scoreSummaryText.text.startsWith("总分 "))
        // The detail text is passed as the message, so a failure shows what was actually reported.
        assertTrue(b.scoreDetailText.text.toString(), b.scoreDetailText.text.contains("漏读：are you"))
        assertEquals(View.VISIBLE, b.assessmentComparisonSection!!.visibility)
        assertEquals(listOf("are", "you"), marked(b.assessmentReferenceText))
        // The recognised text holds only the words the short take covered.
        assertEquals("Good morning how", b.assessmentRecognizedText!!.text.toString())

        tap(activity, "下一句")
        // An unrecorded sentence resets the score and hides the comparison.
        assertEquals("暂无评分，录音后自动评测", b.scoreSummaryText.text.toString())
        assertEquals(View.GONE, b.assessmentComparisonSection!!.visibility)
        // Too long a take: a word comes out altered and a filler is added.
        record(activity, 1.5)
        assertEquals(listOf("thank"), marked(b.assessmentReferenceText))
        // The reference marks the altered word; the recognised side marks both that word and the
        // added filler.
        assertEquals(listOf("than", "uh"), marked(b.assessmentRecognizedText))
        assertEquals("已录 2 / 4 句", b.dubbingStatusText!!.text.toString())
        val history = activity.history()
        // Takes and scores are keyed by the 0-based sentence index.
        assertEquals(setOf(0, 1), history.segments.keys)
        assertEquals(setOf(0, 1), history.scores.keys)
        assertEquals(2, assessments() - before)

        // Each sentence keeps its own score.
        tap(activity, "上一句")
        assertEquals(listOf("are", "you"), marked(b.assessmentReferenceText))
        assertTrue(b.playDubButton.isEnabled)
        // Sharing stays off until the takes are merged.
        assertFalse(b.shareDubButton.isEnabled)

        // A sentence button touched while recording does nothing: the take is assessed, kept and
        // shown for the sentence it was recorded on.
        record(activity, 1.0) { tapOnce(exact(activity, "下一句")!!) }
        // The touch during recording left the current sentence at index 0.
        assertEquals(0, activity.trainer.currentSentence()!!.index)
        assertEquals(course.sentences[0].text, activity.history().scores[0]!!.referenceText)
        assertEquals(course.sentences[0].text, b.assessmentReferenceText!!.text.toString())
    }

    @Test
    fun job24_withoutTheMicrophoneItIsAskedForFirst() {
        val activity = openTest(mic = false)
        tap(activity, "开始录音")
        // The shadow records the last permission request, together with its request code.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(RECORD_AUDIO_REQUEST_CODE, request.requestCode)
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
        assertFalse(activity.recorder.isRecording)

        // Delivers a denial the way the system would after the prompt.
        activity.onRequestPermissionsResult(RECORD_AUDIO_REQUEST_CODE, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("需要麦克风权限才能录音评测", activity.status())
        assertFalse(activity.recorder.isRecording)

        // Granted on the shadow as well as in the callback result; recording then starts without
        // another tap.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        activity.onRequestPermissionsResult(RECORD_AUDIO_REQUEST_CODE, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.recorder.isRecording)
        assertNotNull(exact(activity, "停止录音"))
    }

    @Test
    fun failedAssessmentAndShareAreShownAndTheTakeIsKept() {
        val activity = openTest()
        // Only sentence 0's assessment endpoint is made to fail.
        backend.fail("/api/v1/videos/${course.hash}/sentences/0/assessments", 500)
        tap(activity, "开始录音")
        activity.recorder.field<File>("file").writeBytes(wav(1000))
        tap(activity, "停止录音")
        waitUntil { activity.status().startsWith("评测失败：") }
        assertTrue(activity.status(), activity.status().contains("HTTP 500"))
        assertEquals("暂无评分，录音后自动评测", activity.ui.scoreSummaryText.text.toString())
        // The take is kept although its assessment failed, and no score is stored.
        assertEquals(setOf(0), activity.history().segments.keys)
        assertTrue(activity.history().scores.isEmpty())
        assertTrue(activity.ui.playDubButton.isEnabled)

        val file = activity.history().segments.getValue(0)
        // The extractor is a shadow: registering a track for the take's path lets merging read 100
        // bytes of audio from it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.absolutePath),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1), ByteArray(100))
        tap(activity, "合成配音")
        backend.fail("/api/v1/dub-shares", 500, method = "POST")
        // Clicked without running the main looper, so the refused upload can't end before the check.
        activity.ui.shareDubButton.performClick()
        // The button is disabled while the upload is in flight.
        assertFalse(activity.ui.shareDubButton.isEnabled)
        waitUntil { activity.status().startsWith("分享失败：") }
        assertEquals("分享失败：HTTP 500: stand-in failure 500", activity.status())
        // After the failure the button is enabled again, and no share chooser was started.
        assertTrue(activity.ui.shareDubButton.isEnabled)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun job25_previousReplayNextAndTheSubtitleSwitch() {
        val activity = openTest()
        val b = activity.ui
        val meta = { b.sentenceMetaText.text.toString() }
        // "第 1 / 4 句" is sentence one of four.
        assertTrue(meta(), meta().startsWith("第 1 / 4 句"))
        tap(activity, "下一句")
        tap(activity, "下一句")
        assertTrue(meta(), meta().startsWith("第 3 / 4 句"))
        tap(activity, "上一句")
        assertTrue(meta(), meta().startsWith("第 2 / 4 句"))

        // Replay plays the sentence once and stops at its end.
        val player = activity.trainer
        tap(activity, "重播本句")
        assertTrue(player.snapshot().playWhenReady)
        var furthest = 0L
        // Runs both loopers until playback stops by itself, tracking the furthest position
        // reached.
        waitPlaying(listOf(player.player)) {
            furthest = maxOf(furthest, player.snapshot().positionMs)
            !player.snapshot().playWhenReady
        }
        // Replay reached within 100 ms of sentence index 1's end before stopping.
        assertTrue("$furthest", furthest >= course.sentences[1].endMs - 100)
        assertEquals(1, player.currentSentence()!!.index)

        // The sentence text is hidden until the subtitle switch is turned on.
        assertEquals(View.INVISIBLE, b.sentenceText.visibility)
        val switch = AppHarness.views(activity.window.decorView).filterIsInstance<Switch>().first { it.text == "显示字幕" }
        tap(switch)
        assertEquals(View.VISIBLE, b.sentenceText.visibility)
        assertEquals("I am fine, thank you.", b.sentenceText.text.toString())
        tap(activity, "下一句")
        // The switch stays on across sentence changes.
        assertEquals(View.VISIBLE, b.sentenceText.visibility)
        tap(switch)
        assertEquals(View.INVISIBLE, b.sentenceText.visibility)
    }

    @Test
    fun job26_aTakePlaysOverTheMutedSentence() {
        val activity = openTest()
        record(activity, 1.0)
        val player = activity.trainer
        tap(activity, "播放配音")
        // The original's sound is muted while the take plays over it.
        assertTrue(player.snapshot().isAudioMuted)
        assertTrue(player.snapshot().playWhenReady)
        // Stopping gives the sentence its sound back.
        tap(activity, "停止配音")
        assertFalse(player.snapshot().isAudioMuted)
        assertFalse(player.snapshot().playWhenReady)
        assertNotNull(exact(activity, "播放配音"))

        // Played to its end, the take gives the sound back by itself.
        tap(activity, "播放配音")
        // The take has its own ExoPlayer, reached through two member reads.
        val take = activity.field<DubbingPlayback>("dubbingPlaybackController").field<ExoPlayer>("player")
        // Both players' loopers must run: the take has to reach its end, and that end is what
        // unmutes the sentence.
        waitPlaying(listOf(take, player.player)) { !player.snapshot().isAudioMuted }
        assertEquals("配音播放结束", activity.status())
        assertNotNull(exact(activity, "播放配音"))
    }

    @Test
    fun job27_28_takesAreMergedInOrderThenShared() {
        val activity = openTest()
        val b = activity.ui
        record(activity, 0.5)
        tap(activity, "下一句")
        record(activity, 1.0)
        assertFalse(b.shareDubButton.isEnabled)
        // The codec's part: each kept take shows the extractor one audio track.
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1)
        // Sorted by sentence index so that the i-th array belongs to the i-th take; filling take i
        // with the byte value i + 1 makes the two distinguishable in the merged file.
        val samples = activity.history().segments.toSortedMap().values.mapIndexed { i, file ->
            ByteArray(600) { (i + 1).toByte() }.also {
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.absolutePath), format, it)
            }
        }
        tap(activity, "合成配音")
        assertEquals("已合成 2 句配音，可以分享了", activity.status())
        // Merging concatenates the takes' samples in sentence order: 600 + 600 = 1200 bytes, ones
        // before twos.
        assertArrayEquals(samples[0] + samples[1], activity.history().mergedFile!!.readBytes())
        assertEquals("已录 2 / 4 句 · 已合成", b.dubbingStatusText!!.text.toString())
        assertTrue(b.shareDubButton.isEnabled)

        tap(activity, "分享配音")
        waitUntil { activity.status().startsWith("分享链接：") }
        // The share goes out as a chooser that wraps the send intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val link = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals("分享链接：$link", activity.status())
        // The link must be exactly baseUrl/dub-shares/<id>?v=2, and the word characters in between
        // are the share id.
        val shareId = Regex("${Regex.escape(backend.baseUrl)}/dub-shares/(\\w+)\\?v=2").matchEntire(link)!!.groupValues[1]
        // Fetched without a token, as anyone holding the link would.
        val share = ScreenDriver.call("GET", "api/v1/dub-shares/$shareId", null)
        val segments = share.getJSONArray("segments")
        assertEquals(2, segments.length())
        val scores = activity.history().scores
        for (i in 0..1) {
            val segment = segments.getJSONObject(i)
            assertEquals(i, segment.getInt("index"))
            // Server scores match the local ones to within 0.01.
            assertEquals(scores[i]!!.overallScore.toDouble(), segment.getDouble("overall_score"), 0.01)
            val audio = URL(segment.getString("audio_url")).openStream().use { it.readBytes() }
            // The uploaded audio is byte for byte the local take.
            assertArrayEquals(activity.history().segments[i]!!.readBytes(), audio)
        }
    }

    @Test
    fun job29_historySurvivesRestartsAndComesBackFromTheServer() {
        val first = AppHarness.launch(loggedIn = true)
        // Granted after launch but before recording starts.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        selectCourseAndTest(first.get())
        record(first.get(), 0.5)
        val score = first.get().ui.scoreSummaryText.text.toString()
        first.pause().stop().destroy()

        // Built directly instead of through AppHarness.launch, so the stored session and local
        // history from the first run are what it starts from.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        selectCourseAndTest(second.get())
        // Score and take status come back from local history after the restart.
        assertEquals(score, second.get().ui.scoreSummaryText.text.toString())
        assertEquals("已录 1 / 4 句", second.get().ui.dubbingStatusText!!.text.toString())
        assertTrue(second.get().ui.playDubButton.isEnabled)
        second.pause().stop().destroy()

        // Another device shared sentence 3; this one loses its history.
        val take = wav(1200)
        // Uploaded as another device would, for sentence index 2 only, with a score of 77 and a
        // fluency of 80.
        ScreenDriver.call("POST", "api/v1/dub-shares", AppHarness.session!!.token, multipart = mapOf(
            "video_hash" to course.hash, "title" to "早安配音", "segments" to """[{"sentence_index":2}]""",
            "scores" to """[{"sentence_index":2,"overall_score":77,"fluency_score":80,"recognized_text":"Nice to meet you"}]""",
            "audio_2" to take,
        ))
        // Deleting the local history directory leaves the server share as the only source.
        File(app.filesDir, "dubbing-history").deleteRecursively()
        val third = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        selectCourseAndTest(third)
        // The restore starts when the course loads, so it may end before or after TEST is shown.
        waitUntil { third.ui.dubbingStatusText!!.text.toString() == "已录 1 / 4 句" }
        // The restored take is the uploaded bytes.
        assertArrayEquals(take, third.history().segments[2]!!.readBytes())
        // A download cut off partway leaves the restored take in place.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread {
                server.accept().use { socket ->
                    val request = socket.getInputStream().bufferedReader()
                    // Skips the request headers up to the blank line.
                    while (request.readLine().orEmpty().isNotEmpty()) Unit
                    // Announces one chunk of hex 400, which is 1024 bytes, sends only 100 of them
                    // and then closes the socket, cutting the download short.
                    val head = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n"
                    socket.getOutputStream().write(head.toByteArray() + take.copyOf(100))
                }
            }
            // The truncated download yields null rather than a partial file.
            assertNull(DubbingHistoryStore(app).downloadSegmentAudio("http://localhost:${server.localPort}", course.hash, 2, "segment"))
        }
        // The take restored earlier still holds its full bytes.
        assertArrayEquals(take, third.history().segments[2]!!.readBytes())
        // Two steps forward reach sentence index 2, the one the share restored.
        tap(third, "下一句")
        tap(third, "下一句")
        assertEquals("总分 77", third.ui.scoreSummaryText.text.toString())
        assertTrue(third.ui.scoreDetailText.text.contains("流利度 80"))
        // The reference word missing from the uploaded recognised text is marked.
        assertEquals(listOf("again"), marked(third.ui.assessmentReferenceText))
        assertTrue(third.ui.playDubButton.isEnabled)
    }

    @Test
    fun job30_longPressingAWordAddsItToTheVocabularyOrCopiesIt() {
        val activity = openTest(mic = false)
        // Subtitles must be on for the sentence text to be shown and pressed.
        tap(AppHarness.views(activity.window.decorView).filterIsInstance<Switch>().first { it.text == "显示字幕" })
        val sentence = activity.ui.sentenceText as VocabularyTextView
        // Touch-down at (2, 2), a long click, then a cancel 600 ms later; the popup it opened is
        // returned.
        val longPress = {
            val now = SystemClock.uptimeMillis()
            sentence.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
            sentence.performLongClick()
            sentence.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_CANCEL, 2f, 2f, 0))
            ShadowListPopupWindow.getLatestListPopupWindow()
        }
        // Item 0 adds the word under the touch, which is the sentence's first word.
        longPress().performItemClick(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已将 Good 加入生词本", ShadowToast.getTextOfLatestToast())
        // The vocabulary entry reaches the server asynchronously, so the test polls for it.
        waitUntil { getArray("api/v1/me/vocabulary").length() == 1 }
        val entry = getArray("api/v1/me/vocabulary").getJSONObject(0)
        assertEquals("Good", entry.getString("word"))
        assertEquals("Good morning, how are you?", entry.getString("reference"))

        // Item 1 copies the same word to the clipboard instead.
        longPress().performItemClick(1)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("Good", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun job31_screenOffStopsDubbingAndDropsTheRecording() {
        val activity = openTest()
        record(activity, 1.0)
        val keptTake = activity.history().segments[0]!!.readBytes()
        val keptScores = activity.history().scores
        tap(activity, "播放配音")
        assertTrue(activity.trainer.snapshot().isAudioMuted)
        // The broadcast is delivered only when the main looper runs next.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        // The take's playback stopped and the sentence's sound came back.
        assertFalse(activity.trainer.snapshot().isAudioMuted)
        assertNotNull(exact(activity, "播放配音"))

        tap(activity, "开始录音")
        // A take written during recording must not survive the screen turning off.
        val take = activity.recorder.field<File>("file").apply { writeBytes(wav(900)) }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.recorder.isRecording)
        // The abandoned recording's file is deleted.
        assertFalse(take.exists())
        assertEquals("屏幕已关闭，本次录音已放弃", activity.status())
        assertNotNull(exact(activity, "开始录音"))
        // The earlier kept take and its scores are left untouched.
        assertArrayEquals(keptTake, activity.history().segments[0]!!.readBytes())
        assertEquals(keptScores, activity.history().scores)
    }
}
