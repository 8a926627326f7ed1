/*
 * Job 33 (shared/JOBS.md) driven through MainActivity against the backend stand-in: the first sync
 * uploads the device's favourites and words, later syncs replace them with the server's, a word's
 * fetched explanation is kept, and a failed add or remove is rolled back on the device.
 */
package cn.solvelor.oraltrainer

import cn.solvelor.oraltrainer.ScreenDriver.call
import cn.solvelor.oraltrainer.ScreenDriver.near
import cn.solvelor.oraltrainer.ScreenDriver.tap
import cn.solvelor.oraltrainer.ScreenDriver.waitText
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonalDataSyncTest {
    private val backend = AppHarness.backend()

    /** A list the server keeps for the account of [token]. */
    private fun serverList(path: String, token: String): JSONArray {
        val connection = URL("${backend.baseUrl}/$path").openConnection() as HttpsURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        return JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
    }

    @Test
    fun firstSyncUploadsLaterSyncsReplaceAndFailuresRollBack() {
        val controller = AppHarness.launch(loggedIn = false)
        val activity = controller.get()
        val session = AppHarness.registerUser()
        val user = session.user.id
        val course = backend.courses[0]
        val favorites = SentenceFavoriteStore(activity)
        val words = VocabularyStore(activity)
        fun wordList() = words.words(user).map { it.word }.sorted()
        // Made on this device before its first sync.
        favorites.toggle(user, course.hash, 1)
        words.add(user, VocabularyWord("morning", course.sentences[0].text, course.title, 0))

        ScreenDriver.type(activity, "用户名", session.user.username)
        ScreenDriver.type(activity, "密码（至少 8 位）", AppHarness.PASSWORD)
        tap(activity, "登录")
        AppHarness.waitUntil { AuthSessionStore(activity).session != null }
        val token = AuthSessionStore(activity).session!!.token
        AppHarness.waitUntil {
            serverList("api/v1/me/sentence-favorites", token).length() == 1 &&
                serverList("api/v1/me/vocabulary", token).length() == 1
        }
        assertEquals(1, serverList("api/v1/me/sentence-favorites", token).getJSONObject(0).getInt("sentence_index"))
        assertEquals("morning", serverList("api/v1/me/vocabulary", token).getJSONObject(0).getString("word"))

        // Another device drops favourite 1, adds favourite 3 and a word; coming back replaces ours.
        call("DELETE", "api/v1/me/sentence-favorites/${course.hash}/1", token)
        call("PUT", "api/v1/me/sentence-favorites", token, JSONObject().put("video_hash", course.hash)
            .put("sentence_index", 3).put("course_title", course.title).put("text", course.sentences[3].text))
        call("POST", "api/v1/me/vocabulary", token, JSONObject().put("word", "later")
            .put("reference", course.sentences[3].text).put("course_title", course.title).put("sentence_index", 3))
        controller.pause().resume()
        AppHarness.waitUntil { favorites.indexes(user, course.hash) == setOf(3) && wordList() == listOf("later", "morning") }

        // A favourite the server refuses is taken back.
        waitText(activity, "4 个课程")
        tap(activity, course.title)
        AppHarness.waitUntil { AppHarness.find(activity, "课程已就绪：4 句") != null || AppHarness.find(activity, "/ 4 句") != null }
        tap(activity, "阅读")
        backend.fail("/api/v1/me/sentence-favorites", 500, method = "PUT")
        val favorite = near(activity, course.sentences[0].text, "收藏")
        // Clicked without running the main looper, so a refused request can't roll back before the check.
        favorite.performClick()
        assertEquals("已收藏", favorite.text.toString())
        AppHarness.waitUntil { favorites.indexes(user, course.hash) == setOf(3) }

        // A fetched explanation is kept with the word, here and on the server; a refused removal
        // puts the word back.
        tap(activity, "我的")
        tap(activity, "生词本")
        tap(near(activity, course.sentences[3].text, "AI 讲解"))
        AppHarness.waitUntil { words.words(user).first { it.word == "later" }.explanation.isNotBlank() }
        AppHarness.waitUntil {
            val entries = serverList("api/v1/me/vocabulary", token)
            (0 until entries.length()).map { entries.getJSONObject(it) }
                .any { it.getString("word") == "later" && it.getString("explanation").isNotBlank() }
        }
        backend.fail("/api/v1/me/vocabulary/", 500, method = "DELETE")
        near(activity, course.sentences[0].text, "移除").performClick()
        assertEquals(null, AppHarness.find(activity, course.sentences[0].text))
        AppHarness.waitUntil { wordList() == listOf("later", "morning") }
    }
}
