/*
 * The shared harness of the app's Robolectric tests: starts the backend stand-in and points the
 * app at it, waits for background work while the main looper runs, registers accounts through the
 * stand-in's real register path and launches MainActivity signed in or out.
 */
package cn.solvelor.oraltrainer

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backendstub.BackendStub
import cn.solvelor.oraltrainer.sdk.AuthSession
import cn.solvelor.oraltrainer.sdk.AuthUser
import cn.solvelor.oraltrainer.sdk.OralTrainerSdk
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object AppHarness {
    /** The password of every account registerUser makes. */
    const val PASSWORD = "password123"

    private val accounts = AtomicInteger()

    /** The session launch(loggedIn = true) stored, for the test to read its token or user. */
    var session: AuthSession? = null
        private set

    fun backend(): BackendStub = BackendStub.shared().also {
        System.setProperty(BackendSetting.PROPERTY, it.baseUrl)
    }

    /** Runs the main looper in small steps, with real time passing, until [condition] holds. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            if (System.nanoTime() > deadline) fail("Condition not met within $timeoutMs ms")
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /** A fresh account (unique username and phone) made through POST api/v1/auth/register. */
    fun registerUser(nickname: String = "学员"): AuthSession {
        val n = accounts.incrementAndGet()
        val unique = "${System.currentTimeMillis() % 100_000_000}".padStart(8, '0')
        val body = JSONObject().put("username", "user${n}_$unique").put("password", PASSWORD)
            .put("nickname", nickname).put("phone", "13${n % 10}$unique")
        val connection = URL("${backend().baseUrl}/api/v1/auth/register").openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        check(connection.responseCode == 200) { "register: HTTP ${connection.responseCode}" }
        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        val user = json.getJSONObject("user")
        return AuthSession(json.getString("token"),
            AuthUser(user.getString("id"), user.getString("username"), user.getString("nickname")))
    }

    /**
     * Creates, starts and resumes MainActivity against the stand-in, with a fresh SDK singleton
     * and, when [loggedIn], a newly registered account's session stored.
     */
    fun launch(loggedIn: Boolean): ActivityController<MainActivity> {
        backend()
        val field = OralTrainerSdk::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as OralTrainerSdk?)?.let { runCatching { it.release() } }
        field.set(null, null)
        session = if (loggedIn) registerUser() else null
        AuthSessionStore(RuntimeEnvironment.getApplication()).session = session
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The first TextView (buttons included) on screen whose text contains [text]. */
    fun find(activity: Activity, text: String): TextView? = views(activity.window.decorView)
        .filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.contains(text) }

    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
