/*
 * The sign-in jobs (shared/JOBS.md 1, 2, 3, 6, 7) driven through MainActivity's login screens
 * against the backend stand-in: register, log in, one-click sign-in with phone binding, the
 * hold-to-reveal password eye, and the appearance picker.
 */
package cn.solvelor.oraltrainer

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageButton
import cn.solvelor.oraltrainer.ScreenDriver.exact
import cn.solvelor.oraltrainer.ScreenDriver.field
import cn.solvelor.oraltrainer.ScreenDriver.tap
import cn.solvelor.oraltrainer.ScreenDriver.type
import cn.solvelor.oraltrainer.ScreenDriver.waitText
import cn.solvelor.oraltrainer.TrainDriver.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Drives the login, register, one-click sign-in and appearance screens through the real activity
 * and checks the results both on screen and in the stored session.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private fun requests(entry: String) = AppHarness.backend().requestLog.count { it == entry }

    /**
     * A fresh store reads the persisted session; null means nobody is signed in.
     */
    private fun signedIn(activity: Activity) = AuthSessionStore(activity).session

    /** The catalog of the stand-in's four courses is what a signed-in user lands on. */
    private fun waitForCatalog(activity: Activity) = waitText(activity, "4 个课程")

    @Test
    fun registerChecksEachFieldThenSignsIn() {
        val activity = AppHarness.launch(loggedIn = false).get()
        // The first tap switches to the registration form; later taps on the same label submit it.
        tap(activity, "注册")
        val before = requests("POST /api/v1/auth/register")
        // Two characters, one below the three-character minimum named in the hint.
        type(activity, "3-50 位字母、数字或下划线", "ab")
        tap(activity, "注册")
        assertNotNull(exact(activity, "用户名至少 3 个字符"))
        // The remainder of nanoTime keeps the name unique between tests, at most "reg_" plus nine
        // digits, well inside 50 characters.
        val username = "reg_${System.nanoTime() % 1_000_000_000}"
        type(activity, "3-50 位字母、数字或下划线", username)
        type(activity, "至少 8 位", "password123")
        type(activity, "你的真实姓名或昵称", "小明")
        // Eleven digits, yet rejected below, so the check is more than a length check.
        type(activity, "请输入 11 位手机号", "12812345678")
        tap(activity, "注册")
        assertNotNull(exact(activity, "请输入有效的 11 位手机号"))
        // Neither rejected attempt reached the server.
        assertEquals("bad input sends nothing", before, requests("POST /api/v1/auth/register"))

        // "139" followed by eight zero-padded random digits, for example 4521 gives 13900004521,
        // so the phone is unlikely to be taken already.
        type(activity, "请输入 11 位手机号", "139%08d".format(Random.nextInt(100_000_000)))
        tap(activity, "注册")
        waitForCatalog(activity)
        assertEquals(username, signedIn(activity)?.user?.username)
        assertEquals("小明", signedIn(activity)?.user?.nickname)
    }

    @Test
    fun loginReportsAWrongPasswordThenSignsIn() {
        val account = AppHarness.registerUser().user
        val activity = AppHarness.launch(loggedIn = false).get()
        type(activity, "用户名", account.username)
        type(activity, "密码（至少 8 位）", "wrong-password")
        tap(activity, "登录")
        // Waits only for the failure prefix; the detail after it is the server's.
        waitText(activity, "登录失败：")
        assertNull(signedIn(activity))

        // registerUser gave the account this shared password.
        type(activity, "密码（至少 8 位）", AppHarness.PASSWORD)
        tap(activity, "登录")
        waitForCatalog(activity)
        assertEquals(account.id, signedIn(activity)?.user?.id)
    }

    /**
     * A fake main-frame, gesture-free GET request flagged as a redirect, which is how a browser
     * comes back from the provider.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** Opens the SSO screen; returns its WebView and the start page it loaded. */
    private fun openSso(activity: Activity): Pair<WebView, String> {
        tap(activity, "第一课堂一键登录")
        val web = AppHarness.views(activity.window.decorView).filterIsInstance<WebView>().single()
        // Robolectric's WebView loads nothing; its shadow only records the last address it was
        // asked to load.
        val start = shadowOf(web).lastLoadedUrl
        assertTrue(start, start.endsWith("/api/v1/auth/sso/start"))
        return web to start
    }

    /** Hands the app's WebView client the address the browser returned to. */
    private fun returnTo(web: WebView, url: String) =
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, mainFrame(url)))

    @Test
    fun oneClickSignInBindsAPhoneAndReportsFailedReturns() {
        // Clears cookies so none left by an earlier test can go along with a ticket.
        CookieManager.getInstance().removeAllCookies(null)
        val activity = AppHarness.launch(loggedIn = false).get()
        val sessions = requests("POST /api/v1/auth/sso/session")
        val binds = requests("POST /api/v1/auth/sso/bind-phone")
        // The provider refused: the login screen tells so.
        var (web, start) = openSso(activity)
        // Performs the start request without following the redirect and keeps only the return
        // address; the browser's cookie is dropped.
        val (firstReturn, _) = ScreenDriver.browserGet(start)
        // Keeps the return path but replaces the query with a provider refusal.
        returnTo(web, firstReturn.substringBefore('?') + "?sso_error=denied")
        waitText(activity, "已取消第一课堂授权")
        // A ticket without the browser's cookie is not sent.
        openSso(activity).let { (w, s) -> web = w; start = s }
        // The return carries a ticket, but the WebView's cookie store lacks the cookie that
        // browserGet received.
        returnTo(web, ScreenDriver.browserGet(start).first)
        waitText(activity, "登录状态已过期，请重新登录")
        // No session exchange was attempted without the cookie.
        assertEquals(sessions, requests("POST /api/v1/auth/sso/session"))

        openSso(activity).let { (w, s) -> web = w; start = s }
        val (ticketReturn, cookie) = ScreenDriver.browserGet(start)
        CookieManager.getInstance().setCookie(start, cookie)
        returnTo(web, ticketReturn)
        // A fresh account has no phone yet.
        waitText(activity, "绑定并继续")
        // Five digits are rejected locally, and no bind request goes out.
        type(activity, "请输入 11 位手机号", "12345")
        tap(activity, "绑定并继续")
        assertNotNull(exact(activity, "请输入有效的 11 位手机号"))
        assertEquals(binds, requests("POST /api/v1/auth/sso/bind-phone"))
        type(activity, "请输入 11 位手机号", "13700001111")
        tap(activity, "绑定并继续")
        waitForCatalog(activity)
        assertEquals(binds + 1, requests("POST /api/v1/auth/sso/bind-phone"))
        assertTrue(signedIn(activity)!!.user.username.startsWith("sso_"))
    }

    @Test
    fun passwordShowsOnlyWhileTheEyeIsHeld() {
        // The controller is kept so the activity can be paused and resumed below.
        val controller = AppHarness.launch(loggedIn = false)
        val activity = controller.get()
        val password = field(activity, "密码（至少 8 位）").apply { setText("secret123") }
        fun eye() = AppHarness.views(activity.window.decorView).filterIsInstance<ImageButton>()
            .first { it.contentDescription == "按住显示密码，松开后隐藏" }
        // The password counts as masked exactly while a PasswordTransformationMethod is set on the
        // field.
        fun masked() = password.transformationMethod is PasswordTransformationMethod
        val button = eye()
        // Touches land at (5, 5), so the button must be laid out larger than that for them to hit
        // it.
        assertTrue("laid out", button.width > 10 && button.height > 10)
        touch(button, MotionEvent.ACTION_DOWN, 5f, 5f)
        assertTrue("held", !masked())
        touch(button, MotionEvent.ACTION_UP, 5f, 5f)
        assertTrue("released", masked())
        // Sliding off the eye hides, sliding back shows again.
        touch(button, MotionEvent.ACTION_DOWN, 5f, 5f)
        // An x of -1 lies just left of the button, outside its bounds.
        touch(button, MotionEvent.ACTION_MOVE, -1f, 5f)
        assertTrue("slid off", masked())
        touch(button, MotionEvent.ACTION_MOVE, 5f, 5f)
        assertTrue("slid back", !masked())
        // Leaving the window hides.
        activity.window.decorView.dispatchWindowFocusChanged(false)
        assertTrue("window left", masked())
        // So does pausing the activity.
        touch(button, MotionEvent.ACTION_DOWN, 5f, 5f)
        controller.pause()
        assertTrue("paused", masked())
        controller.resume()
        // And rebuilding the screen.
        touch(eye(), MotionEvent.ACTION_DOWN, 5f, 5f)
        assertTrue(!masked())
        tap(activity, "注册")
        // Checked on the field found at the start, once the register form has replaced the login
        // screen.
        assertTrue("rebuilt", masked())
    }

    private fun pickAppearance(activity: Activity, current: String, index: Int) {
        tap(activity, "主题：$current")
        // Index 2 is the entry that the assertions below show to be dark.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * The background colour of the content view's first child; the cast fails if that background
     * is not a plain colour.
     */
    private fun backgroundOf(activity: Activity) = (ScreenDriver.content(activity).background as ColorDrawable).color

    @Test
    fun appearanceIsAppliedAtOnceAndKept() {
        val activity = AppHarness.launch(loggedIn = false).get()
        // A fresh start follows the system setting.
        assertEquals(SampleTheme.Appearance.SYSTEM, SampleTheme.appearance(activity))
        val light = backgroundOf(activity)
        pickAppearance(activity, "跟随系统", 2)
        assertTrue(SampleTheme.isDark())
        assertNotNull("login screen rebuilt in the new theme", exact(activity, "主题：深色"))
        assertTrue(backgroundOf(activity) != light)
        // SampleTheme.background is the colour of the theme now applied.
        assertEquals(SampleTheme.background, backgroundOf(activity))
        // Picking the current one again only closes the picker.
        val shown = ScreenDriver.content(activity)
        pickAppearance(activity, "深色", 2)
        // The same view object means the screen was not rebuilt.
        assertSame(shown, ScreenDriver.content(activity))
        // The choice is kept for the next start.
        val restarted = AppHarness.launch(loggedIn = false).get()
        assertEquals(SampleTheme.Appearance.DARK, SampleTheme.appearance(restarted))
        assertTrue(SampleTheme.isDark())
        assertEquals(SampleTheme.background, backgroundOf(restarted))
    }
}
