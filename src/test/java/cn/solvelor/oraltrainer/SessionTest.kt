/*
 * Job 4 (shared/JOBS.md) driven through MainActivity against the backend stand-in: a stored
 * session survives a restart, is checked and refreshed on resume, and an HTTP 401 on the current
 * token logs out with its message.
 */
package cn.solvelor.oraltrainer

import cn.solvelor.oraltrainer.ScreenDriver.waitText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val backend = AppHarness.backend()

    @Test
    fun storedSessionSurvivesARestartIsRefreshedAndExpires() {
        val first = AppHarness.launch(loggedIn = true)
        val session = AppHarness.session!!
        waitText(first.get(), "4 个课程")
        first.pause().stop().destroy()

        // The device kept an outdated nickname; the restart signs in from the stored token alone.
        val store = AuthSessionStore(RuntimeEnvironment.getApplication())
        store.session = session.copy(user = session.user.copy(nickname = "旧昵称"))
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = restarted.get()
        waitText(activity, "4 个课程")
        // Resuming asked the server (GET api/v1/auth/me) and stored the user it answered.
        AppHarness.waitUntil { store.session?.user?.nickname == "学员" }
        assertEquals(session.token, store.session?.token)

        // The token expires on the server: the next check on resume gets HTTP 401.
        backend.revokeToken(session.token)
        restarted.pause().resume()
        waitText(activity, "登录信息已过期，请重新登录")
        assertNull(store.session)
        assertNotNull(ScreenDriver.field(activity, "用户名"))
    }
}
