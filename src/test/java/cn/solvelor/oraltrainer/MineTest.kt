/*
 * The MINE jobs (shared/JOBS.md 5 and 32) driven through MainActivity against the backend
 * stand-in: the personal page with results, dub shares, favourite sentences and vocabulary, the
 * update check and appearance buttons, and logging out.
 */
package cn.solvelor.oraltrainer

import android.app.Activity
import android.content.Intent
import cn.solvelor.oraltrainer.ScreenDriver.call
import cn.solvelor.oraltrainer.ScreenDriver.exact
import cn.solvelor.oraltrainer.ScreenDriver.near
import cn.solvelor.oraltrainer.ScreenDriver.tap
import cn.solvelor.oraltrainer.ScreenDriver.waitText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each test launches signed in against the shared backend, whose data for the session's account
 * carries across calls made here with ScreenDriver.call.
 */
@RunWith(RobolectricTestRunner::class)
class MineTest {
    private val backend = AppHarness.backend()

    /**
     * Waiting for the catalog lets the sign-in load finish before switching to MINE. The logout
     * button shows the page is open.
     */
    private fun openMine(activity: Activity) {
        waitText(activity, "4 个课程")
        tap(activity, "我的")
        assertNotNull(exact(activity, "退出登录"))
    }

    @Test
    fun logoutClearsTheSessionAndDropsLateAnswers() {
        val controller = AppHarness.launch(loggedIn = true)
        val activity = controller.get()
        openMine(activity)
        // Logging out while the results list is still loading: its answer must not repaint.
        tap(activity, "退出登录")
        // The stored session is gone right after the tap, with no wait.
        assertNull(AuthSessionStore(activity).session)
        assertNotNull(exact(activity, "登录"))
        // Background work gets 500 ms to run out. A late results answer that repainted MINE would
        // replace the login screen or leave 加载中 showing.
        val settled = System.currentTimeMillis() + 500
        AppHarness.waitUntil { System.currentTimeMillis() > settled }
        assertNotNull("login screen stays", exact(activity, "登录"))
        assertNull(AppHarness.find(activity, "加载中"))
        // The catalog starts over for the next sign-in.
        ScreenDriver.type(activity, "用户名", AppHarness.session!!.user.username)
        ScreenDriver.type(activity, "密码（至少 8 位）", AppHarness.PASSWORD)
        tap(activity, "登录")
        waitText(activity, "4 个课程")
        assertNotNull(exact(activity, "发现好内容"))
    }

    /** Seeds what the user made on other devices: 2 results, 2 dub shares, 2 words, 2 favourites. */
    private fun seed(token: String): List<String> {
        // Every seeded item belongs to courses[0], the course the test then opens as Daily
        // Greetings.
        val course = backend.courses[0]
        // Assessments for sentences 0 and 1 each upload the course audio as multipart, and these
        // become the two results MINE lists.
        for (index in 0..1) {
            call("POST", "api/v1/videos/${course.hash}/sentences/$index/assessments", token,
                multipart = mapOf("language" to "en", "audio" to course.audio))
        }
        // Each share holds one segment, sentence 0, scored 88, with its audio under audio_0. The
        // returned share_id values build the expected page URLs.
        val shares = listOf("早安配音", "再见配音").map { title ->
            call("POST", "api/v1/dub-shares", token, multipart = mapOf(
                "video_hash" to course.hash, "title" to title,
                "segments" to JSONArray().put(JSONObject().put("sentence_index", 0)).toString(),
                "scores" to JSONArray().put(JSONObject().put("sentence_index", 0).put("overall_score", 88)).toString(),
                "audio_0" to course.audio,
            )).getString("share_id")
        }
        // morning carries a markdown explanation so the page must render it. fine gets an empty
        // one, which MINE fetches through AI 讲解.
        call("POST", "api/v1/me/vocabulary", token, JSONObject().put("word", "morning")
            .put("reference", "Good morning, how are you?").put("course_title", course.title)
            .put("sentence_index", 0).put("explanation", "## 早安\n**kept** note"))
        call("POST", "api/v1/me/vocabulary", token, JSONObject().put("word", "fine")
            .put("reference", "I am fine, thank you.").put("course_title", course.title)
            .put("sentence_index", 1).put("explanation", ""))
        // Only sentences 0 and 2 are favourited, so sentence 1 must stay off the favourites tab.
        for (index in listOf(0, 2)) {
            call("PUT", "api/v1/me/sentence-favorites", token, JSONObject().put("video_hash", course.hash)
                .put("sentence_index", index).put("course_title", course.title)
                .put("text", course.sentences[index].text).put("zh_text", ""))
        }
        return shares
    }

    @Test
    fun minePageListsAndEditsTheUsersThings() {
        val controller = AppHarness.launch(loggedIn = true)
        val activity = controller.get()
        // seed writes straight to the server with the session token, so the app sees these items
        // only after it syncs.
        val token = AppHarness.session!!.token
        val shares = seed(token)
        // Coming back to the app syncs favourites and words from the server.
        controller.pause().resume()
        waitText(activity, "4 个课程")
        // Favourites are listed for the course in hand.
        tap(activity, "Daily Greetings")
        // Either text means the four-sentence course has loaded, whichever the screen shows at
        // that moment.
        AppHarness.waitUntil {
            AppHarness.find(activity, "课程已就绪：4 句") != null || AppHarness.find(activity, "/ 4 句") != null
        }
        tap(activity, "我的")
        assertNotNull(exact(activity, "学员"))
        assertNotNull(AppHarness.find(activity, "当前版本 1.0.0"))

        // Results; a failed delete keeps the result and says so.
        waitText(activity, "Good morning, how are you?")
        assertNotNull(AppHarness.find(activity, "I am fine, thank you."))
        // Only DELETE under the results path fails. The first delete is refused with a toast, and
        // the retry removes the result.
        backend.fail("/api/v1/me/results/", 500, method = "DELETE")
        tap(near(activity, "Good morning, how are you?", "删除"))
        AppHarness.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("删除失败") == true }
        assertNotNull(AppHarness.find(activity, "Good morning, how are you?"))
        tap(near(activity, "Good morning, how are you?", "删除"))
        AppHarness.waitUntil { AppHarness.find(activity, "Good morning, how are you?") == null }
        waitText(activity, "I am fine, thank you.")

        // Dub shares: one opens its page, the other is deleted.
        tap(activity, "我的配音")
        waitText(activity, "早安配音")
        assertNotNull(exact(activity, "再见配音"))
        tap(activity, "早安配音")
        // Opening a share starts an ACTION_VIEW intent for its page on the backend, with ?v=2
        // appended.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("${backend.baseUrl}/dub-shares/${shares[0]}?v=2", opened.dataString)
        tap(near(activity, "再见配音", "删除"))
        AppHarness.waitUntil { exact(activity, "再见配音") == null }
        waitText(activity, "早安配音")

        // Favourite sentences of the current course.
        tap(activity, "收藏句子")
        assertNotNull(exact(activity, "Good morning, how are you?"))
        assertNotNull(exact(activity, "Nice to meet you again."))
        assertNull(exact(activity, "I am fine, thank you."))

        // Vocabulary: the kept explanation shows, another is fetched, a word is removed.
        tap(activity, "生词本")
        assertNotNull(exact(activity, "morning"))
        assertNotNull(AppHarness.find(activity, "kept note"))
        assertNull("markdown is rendered", AppHarness.find(activity, "**kept**"))
        // fine has an empty explanation, so it is fetched on demand and its explanation title
        // appears.
        tap(near(activity, "I am fine, thank you.", "AI 讲解"))
        waitText(activity, "词语讲解：fine")
        // Removal takes effect with no wait before the checks.
        tap(near(activity, "Good morning, how are you?", "移除"))
        assertNull(exact(activity, "morning"))
        assertNotNull(exact(activity, "fine"))

        // The appearance button opens the picker.
        tap(activity, "主题：${SampleTheme.appearance(activity).label}")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(SampleTheme.isDark())
        assertNotNull("still on MINE", exact(activity, "主题：深色"))
    }
}
