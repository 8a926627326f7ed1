/*
 * The READING job (shared/JOBS.md 23) through MainActivity against the backend stand-in: the
 * current course's sentences with their translations switch, favourites kept on the server, and a
 * double tap that takes a sentence to TRAIN on a loop.
 */
package cn.solvelor.oraltrainer

import android.os.Looper
import android.view.View
import android.widget.Switch
import cn.solvelor.oraltrainer.AppHarness.find
import cn.solvelor.oraltrainer.AppHarness.waitUntil
import cn.solvelor.oraltrainer.ScreenDriver.exact
import cn.solvelor.oraltrainer.ScreenDriver.near
import cn.solvelor.oraltrainer.ScreenDriver.tap
import cn.solvelor.oraltrainer.TrainDriver.count
import cn.solvelor.oraltrainer.TrainDriver.openTrain
import cn.solvelor.oraltrainer.TrainDriver.playUntil
import cn.solvelor.oraltrainer.TrainDriver.state
import cn.solvelor.oraltrainer.TrainDriver.trainer
import cn.solvelor.oraltrainer.TrainDriver.ui
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp") // all four sentences in view
class ReadingJobsTest {
    private val backend = AppHarness.backend()
    private val course = backend.courses[0]

    private fun favourites(): JSONArray {
        val connection = URL("${backend.baseUrl}/api/v1/me/sentence-favorites").openConnection() as HttpsURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${AppHarness.session!!.token}")
        return JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
    }

    /** The clickable row around the shown text [text]. */
    private fun row(activity: MainActivity, text: String): View {
        var view: View = find(activity, text)!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        return view
    }

    @Test
    fun job23_sentencesWithTranslationsFavouritesAndDoubleTapToTrain() {
        val activity = openTrain()
        val path = "/api/v1/videos/${course.hash}/subtitle-translation"
        val translation = "POST $path"
        // Translations are shown by default, fetched for the course; a failed fetch shows its error.
        val asked = backend.count { it.endsWith(path) }
        backend.fail(path, 500, times = 1000)
        try {
            tap(activity, "阅读")
            waitUntil { backend.count { it.endsWith(path) } >= asked + 2 }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
            waitUntil { exact(activity, "中文字幕翻译失败") != null }
        } finally {
            backend.clearFailures()
        }
        assertNotNull(exact(activity, "Daily Greetings · 4 句"))
        course.sentences.forEach { s -> waitUntil { exact(activity, "${s.index + 1}. ${s.text}") != null } }
        // Shown again, they are fetched anew; the switch hides them.
        val posted = backend.count { it == translation }
        val translations = AppHarness.views(activity.window.decorView).filterIsInstance<Switch>().single()
        tap(translations)
        tap(translations)
        course.sentences.forEach { s -> waitUntil { exact(activity, "【译】${s.text}") != null } }
        assertTrue(backend.count { it == translation } > posted)
        tap(translations)
        assertNull(find(activity, "【译】"))
        tap(translations)
        assertNotNull(exact(activity, "【译】${course.sentences[3].text}"))

        // A favourite is kept on the server until it is taken back.
        val second = course.sentences[1]
        tap(near(activity, "2. ${second.text}", "收藏"))
        assertNotNull(near(activity, "2. ${second.text}", "已收藏"))
        waitUntil { favourites().length() == 1 }
        assertEquals(1, favourites().getJSONObject(0).getInt("sentence_index"))
        assertEquals("【译】${second.text}", favourites().getJSONObject(0).getString("zh_text"))
        tap(near(activity, "2. ${second.text}", "已收藏"))
        waitUntil { favourites().length() == 0 }

        // Two taps 400 ms apart are no double tap; two quick ones open TRAIN looping the sentence.
        val third = course.sentences[2]
        row(activity, "3. ${third.text}").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        row(activity, "3. ${third.text}").performClick()
        assertEquals(Module.READING, activity.state.activeModule)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        row(activity, "3. ${third.text}").performClick()
        row(activity, "3. ${third.text}").performClick()
        assertEquals(Module.TRAIN, activity.state.activeModule)
        assertEquals("已定位到第 3 句，单句循环播放中", activity.ui.statusText.text.toString())
        assertFalse(activity.ui.continuousPlaybackSwitch!!.isChecked)
        assertEquals(2, activity.trainer.currentSentence()!!.index)
        var furthest = 0L
        playUntil(activity) {
            val position = activity.trainer.snapshot().positionMs
            furthest = maxOf(furthest, position)
            furthest >= third.endMs - 60 && position < third.startMs + 300
        }
        assertEquals(2, activity.trainer.currentSentence()!!.index)
        assertTrue(activity.trainer.snapshot().playWhenReady)
    }
}
