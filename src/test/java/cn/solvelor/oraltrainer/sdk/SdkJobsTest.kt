/*
 * The SDK's own jobs against the backend stand-in: the video catalog call (job 12) and the
 * training controller driving real course media through ExoPlayer, with the remote assessor
 * (job 22).
 */
package cn.solvelor.oraltrainer.sdk

import android.net.Uri
import android.os.Looper
import androidx.media3.common.Player
import backendstub.StubMedia
import cn.solvelor.oraltrainer.AppHarness
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {
    private val stub = AppHarness.backend()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Turns the callback fetch into a plain return. onSuccess stores the list, onError rethrows as
     * AssertionError, and waitUntil holds the test until the list is set, so the `!!` below runs
     * only after a reply has arrived.
     */
    private fun fetchCatalog(config: OralTrainerSdkConfig): List<TrainingVideoSummary> {
        var videos: List<TrainingVideoSummary>? = null
        VideoCatalogApi(context, config).fetch(object : VideoCatalogCallback {
            override fun onSuccess(videos2: List<TrainingVideoSummary>) { videos = videos2 }
            override fun onError(error: Throwable) = throw AssertionError(error)
        })
        AppHarness.waitUntil { videos != null }
        return videos!!
    }

    @Test
    fun catalogKeepsReadyVideosWithResolvedStreamUrls() {
        // No user token in this config, so the catalog is read without a session.
        val videos = fetchCatalog(OralTrainerSdkConfig(sentenceBoundaryApiBaseUrl = stub.baseUrl))
        // The stand-in lists every course as ready (every other one with a relative stream_url)
        // plus one still processing.
        assertEquals(stub.courses.map { it.hash }, videos.map { it.videoHash })
        // Absolute and relative stream_url entries must both come out as baseUrl +
        // /media/<hash>.wav, and the processing entry must be absent for the lists to match.
        assertEquals(stub.courses.map { "${stub.baseUrl}/media/${it.hash}.wav" }, videos.map { it.streamUri.toString() })
        // The second seeded course has two category paths, checked in their order.
        assertEquals(listOf("英语/商务", "职场"), videos[1].categoryPaths)
    }

    /** Steps the player and the main looper, as the device would, until [condition] holds. */
    private fun play(controller: OralTrainerController, condition: () -> Boolean) {
        // 30_000_000_000 ns is a 30 s budget; past it, check throws IllegalStateException with the
        // message.
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "player condition not met" }
            // The 1 ms real sleep gives loading threads time to work. Then the playback looper
            // runs what it has queued, and the main looper's clock moves 10 ms so delayed
            // main-thread messages such as snapshot updates run too.
            Thread.sleep(1)
            shadowOf(controller.player.playbackLooper).idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    @Test
    fun controllerTrainsACourseOfStandInMedia() {
        // One config, carrying a freshly registered user's token, is shared by the boundary API,
        // the controller and the remote assessor.
        val config = OralTrainerSdkConfig(
            sentenceBoundaryApiBaseUrl = stub.baseUrl,
            userToken = AppHarness.registerUser().token,
        )
        val boundaryApi = SentenceBoundaryApi(config)
        // Only the first two catalog entries are used. Each boundary fetch is awaited before the
        // next starts, and its sentences become that item's boundaries.
        val items = fetchCatalog(config).take(2).map { video ->
            var result: SentenceBoundaryApiResult? = null
            boundaryApi.fetch(video.videoHash, object : SentenceBoundaryApiCallback {
                override fun onSuccess(result2: SentenceBoundaryApiResult) { result = result2 }
                override fun onError(error: Throwable) = throw AssertionError(error)
            })
            AppHarness.waitUntil { result != null }
            video.toTrainingMediaItem(result!!.sentences)
        }
        val course = stub.courses[0]
        val controller = OralTrainerController(
            context, config, PlayerConfig(), RemoteImitationQualityAssessor(context, config),
        )
        // -1 means no playing snapshot has been seen yet. The listener keeps the greatest position
        // reported while isPlaying, which later proves the sentence really played.
        var furthestPlayedMs = -1L
        controller.addListener(object : OralTrainerListener {
            override fun onPlaybackSnapshot(snapshot: PlaybackSnapshot) {
                if (snapshot.isPlaying) furthestPlayedMs = maxOf(furthestPlayedMs, snapshot.positionMs)
            }
        })
        controller.loadCourse(TrainingCourse("c1", "两门课", items))
        play(controller) { controller.snapshot().playbackState == OralTrainerPlaybackState.READY }
        assertEquals(course.durationMs.toDouble(), controller.snapshot().durationMs.toDouble(), 50.0)

        // Items and sentences: next / previous, the next item still current once the player reports.
        controller.nextItem()
        play(controller) { controller.snapshot().playbackState == OralTrainerPlaybackState.READY }
        assertEquals(stub.courses[1].hash, controller.currentTrainingItem()?.id)
        // No stepping before this check: the current item must change as soon as previousItem
        // returns.
        controller.previousItem()
        assertEquals(course.hash, controller.currentTrainingItem()?.id)
        // From 0 the first "next" reaches sentence 0, which starts after a lead-in of silence.
        repeat(3) { assertTrue(controller.seekToNextSentence()) }
        // Trace: the first call lands on sentence 0 after the silent lead-in, the second on 1, the
        // third on 2, and the one previous call below gives 1.
        assertEquals(2, controller.currentSentence()?.index)
        assertTrue(controller.seekToPreviousSentence())
        assertEquals(1, controller.currentSentence()?.index)
        // Lets the player settle at sentence 1 before the sentence is played.
        play(controller) { controller.snapshot().playbackState == OralTrainerPlaybackState.READY }

        // Loop mode reaches the unclipped player.
        controller.setLoopMode(LoopMode.ONE)
        assertEquals(Player.REPEAT_MODE_ONE, controller.player.repeatMode)
        controller.setLoopMode(LoopMode.OFF)
        assertEquals(Player.REPEAT_MODE_OFF, controller.player.repeatMode)

        // Play the sentence once and stop back at its start.
        val sentence = course.sentences[1]
        controller.playCurrentSentenceAndStop()
        // The first wait needs a playing snapshot and then playWhenReady turning false (the
        // controller stopped). The second wait needs the player itself to report it is no longer
        // playing.
        play(controller) { furthestPlayedMs >= 0 && !controller.snapshot().playWhenReady }
        play(controller) { !controller.player.isPlaying }
        // The player must have passed the sentence's midpoint: a sentence from 2000 to 3000 ms
        // needs a reported position above 2500.
        assertTrue("played ${furthestPlayedMs}", furthestPlayedMs > (sentence.startMs + sentence.endMs) / 2)
        // After the stop, the position is back exactly at the sentence start, still on index 1.
        assertEquals(sentence.startMs, controller.snapshot().positionMs)
        assertEquals(1, controller.snapshot().sentenceIndex)

        // Speed stays within the configured 0.5–2.0.
        controller.setPlaybackSpeed(3f)
        // Out-of-range speeds are clamped: 3 becomes 2.0 and 0.1 becomes 0.5.
        assertEquals(2f, controller.snapshot().playbackSpeed)
        controller.setPlaybackSpeed(0.1f)
        assertEquals(0.5f, controller.snapshot().playbackSpeed)

        // Volume and a temporary mute that keeps the chosen volume.
        controller.setVolume(0.4f)
        controller.setAudioMuted(true)
        // Muting zeroes the player's volume while the controller keeps 0.4 as the chosen volume,
        // and unmuting restores 0.4 to the player.
        assertEquals(0f, controller.player.volume)
        assertEquals(0.4f, controller.volume)
        assertTrue(controller.snapshot().isAudioMuted)
        controller.setAudioMuted(false)
        assertEquals(0.4f, controller.player.volume)

        // Assess a take of the current sentence through the remote assessor.
        val wav = StubMedia.buildWav(listOf(sentence.text)).first
        val take = File(context.cacheDir, "take.wav").apply { writeBytes(wav) }
        var assessed: ImitationAssessmentResult? = null
        controller.assessCurrentSentence(Uri.fromFile(take), object : ImitationAssessmentCallback {
            override fun onResult(result: ImitationAssessmentResult) { assessed = result }
            override fun onError(error: Throwable) = throw AssertionError(error)
        })
        AppHarness.waitUntil { assessed != null }
        assertEquals(sentence.text, assessed!!.referenceText)
        // recording_ms must equal the take's own WAV duration as text, which shows the whole
        // recording reached the assessor.
        assertEquals("${StubMedia.durationMs(wav)}", assessed!!.details["recording_ms"])

        controller.release()
        // Once released, the controller refuses sentence seeks. The test created the boundary API
        // itself, so it releases that separately.
        assertFalse(controller.seekToNextSentence())
        boundaryApi.release()
    }
}
