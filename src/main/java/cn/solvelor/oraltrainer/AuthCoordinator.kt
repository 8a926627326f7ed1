/*
 * Builds and swaps the sign-in screens of one activity: password login, registration, a
 * WebView-based SSO flow and a phone-binding step. It keeps a single current screen value and
 * replaces the whole content view through createView whenever that value changes. Typed text is
 * kept in a draft map keyed by screen and hint, so a rebuilt view gets its text back. The SSO path
 * loads a start page in a retained WebView, catches the main-frame return to the login path, and
 * exchanges its ticket and a browser cookie through UserApi. A generation counter drops callbacks
 * from an abandoned exchange. Every successful path ends in onAuthenticated.
 */
package cn.solvelor.oraltrainer

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import cn.solvelor.oraltrainer.sdk.AuthSession
import cn.solvelor.oraltrainer.sdk.CancellableRequest
import cn.solvelor.oraltrainer.sdk.UserApi

/** Owns the sign-in and registration flow, including Chinese phone binding. */
class AuthCoordinator(
    private val activity: Activity,
    private val userApi: UserApi,
    private val onAuthenticated: (AuthSession) -> Unit,
    private val onChooseAppearance: () -> Unit,
) : UiStyled {
    /**
     * Exposes the activity as the context that UiStyled requires.
     */
    override val uiContext: Activity get() = activity

    /**
     * createView chooses which builder runs from these four values.
     */
    private enum class Screen { LOGIN, REGISTER, SSO, PHONE_BINDING }
    /**
     * Changing this does not redraw anything, so callers follow it with
     * activity.setContentView(createView()), as the button handlers do.
     */
    private var screen = Screen.LOGIN
    /**
     * Seeds the login status line and survives view rebuilds. It is set only by reset and failSso.
     */
    private var loginStatusMessage = ""
    /**
     * Keys take the form "SCREEN:hint", so the same hint on two screens keeps separate drafts.
     * reset clears them all.
     */
    private val inputDrafts = mutableMapOf<String, String>()
    /**
     * Each password field built by passwordInputView adds one entry here. The list is emptied
     * whenever its fields are replaced.
     */
    private val passwordHiders = mutableListOf<() -> Unit>()
    /**
     * Held across rebuilds of the SSO screen so the page is not reloaded. leaveSso is the only
     * place that nulls and destroys it.
     */
    private var webView: WebView? = null
    private var ssoRequest: CancellableRequest? = null
    /**
     * leaveSso increments this, which makes any in-flight exchange callback compare unequal and
     * return early.
     */
    private var ssoGeneration = 0
    /**
     * True from the moment a ticket is accepted until leaveSso runs. It blocks duplicate exchanges
     * and suppresses page-error handling during that window.
     */
    private var exchangingSso = false
    /**
     * Holds the SSO session while the account still has to bind a phone. Phone binding reads it
     * and clears it on success.
     */
    private var pendingSsoSession: AuthSession? = null

    /** Masks every password field that is currently revealed. */
    fun hidePasswords() { passwordHiders.toList().forEach { it() } }
    fun createView(): View {
        // Old fields are masked and their hiders dropped before new fields register fresh ones, so
        // the list only ever refers to views on screen.
        hidePasswords()
        passwordHiders.clear()
        return when (screen) {
            Screen.LOGIN -> createLoginView()
            Screen.REGISTER -> createRegisterView()
            Screen.SSO -> createSsoView()
            Screen.PHONE_BINDING -> createPhoneBindingView()
        }
    }

    /**
     * Tears down any SSO work, forgets drafts and the pending session, and queues the message for
     * the login screen. It does not redraw, so a later createView call shows the result.
     */
    fun reset(message: String = "") {
        hidePasswords()
        passwordHiders.clear()
        leaveSso(Screen.LOGIN)
        pendingSsoSession = null
        inputDrafts.clear()
        loginStatusMessage = message
        screen = Screen.LOGIN
    }

    private fun createLoginView(): View {
        val scroll = ScrollView(activity)
        scroll.isFillViewport = true
        scroll.setBackgroundColor(SampleTheme.background)
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.setBackgroundColor(SampleTheme.background)
        root.setPadding(28.dp, 28.dp, 28.dp, 28.dp)

        root.addView(TextView(activity).apply {
            text = "八哥口语"
            textSize = 32f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(SampleTheme.textPrimary)
        })
        root.addView(TextView(activity).apply {
            text = "请先注册或登录后开始学习"
            textSize = 15f; setTextColor(SampleTheme.textMuted)
            setPadding(0, 6.dp, 0, 24.dp)
        })
        root.addView(Button(activity).apply {
            text = "主题：${SampleTheme.appearance(activity).label}"
            isAllCaps = false; textSize = 14f
            setTextColor(SampleTheme.link)
            background = rounded(SampleTheme.surface, 8f, SampleTheme.border)
            contentDescription = "切换主题，当前${SampleTheme.appearance(activity).label}"
            setOnClickListener { onChooseAppearance() }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 44.dp
            ).withMargins(bottom = 8.dp)
        })

        // The hint doubles as the draft key, so changing the text also orphans any saved draft.
        val username = styledInput("用户名")
        val password = styledInput("密码（至少 8 位）", InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // Shows a message left by reset or failSso, for example after a rejected SSO return.
        val status = statusText(loginStatusMessage)
        root.addView(username)
        root.addView(passwordInputView(password))
        // The username is trimmed but the password is sent exactly as typed. On failure only this
        // view's status line changes.
        root.addView(primaryButton("登录") {
            status.text = "登录中..."
            userApi.login(
                username.text?.toString()?.trim().orEmpty(),
                password.text?.toString().orEmpty(),
            ) { result ->
                result.fold(
                    { onAuthenticated(it) },
                    { status.text = "登录失败：${it.message}" },
                )
            }
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 44.dp
            ).withMargins(top = 20.dp, bottom = 8.dp)
        })
        root.addView(Button(activity).apply {
            setTextColor(SampleTheme.textPrimary)
            background = rounded(SampleTheme.surface, 8f, SampleTheme.border); text = "注册"
            // Sets the screen first, because createView reads it to pick the builder.
            setOnClickListener { screen = Screen.REGISTER; activity.setContentView(createView()) }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 44.dp
            )
        })
        root.addView(TextView(activity).apply {
            text = "── 或 ──"; textSize = 13f; setTextColor(SampleTheme.textMuted)
            gravity = Gravity.CENTER; setPadding(0, 12.dp, 0, 12.dp)
        })
        // Opens the SSO screen, whose first build creates the WebView and starts loading.
        root.addView(primaryButton("第一课堂一键登录", SampleTheme.button) {
            screen = Screen.SSO; activity.setContentView(createView())
        })
        root.addView(status)
        scroll.addView(root)
        return scroll
    }

    private fun createRegisterView(): View {
        val scroll = ScrollView(activity)
        scroll.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        scroll.setBackgroundColor(SampleTheme.background)
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER_HORIZONTAL
        root.setPadding(28.dp, 60.dp, 28.dp, 28.dp)

        root.addView(title("注册账号", 28f))
        root.addView(subtitle("填写以下信息完成注册"))

        // labeledInput has already added the label and field to root. It returns the bare EditText
        // so its text can be read here.
        val username = labeledInput(root, "用户名", "3-50 位字母、数字或下划线")
        val password = labeledInput(root, "密码", "至少 8 位",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val displayName = labeledInput(root, "姓名", "你的真实姓名或昵称")
        val phoneNumber = labeledInput(
            root, "手机号", "请输入 11 位手机号", InputType.TYPE_CLASS_PHONE)
        val status = statusText()

        root.addView(primaryButton("注册") {
            val name = username.text?.toString()?.trim().orEmpty()
            val pass = password.text?.toString().orEmpty()
            val nickname = displayName.text?.toString()?.trim().orEmpty()
            val phone = phoneNumber.text?.toString()?.trim().orEmpty()
            // The first failing rule wins. For example, name "ab" with password "123" reports only
            // the username message. Phone "12812345678" fails because the second digit must be 3
            // to 9.
            when {
                name.length < 3 -> status.text = "用户名至少 3 个字符"
                pass.length < 8 -> status.text = "密码至少 8 位"
                nickname.isBlank() -> status.text = "请填写姓名"
                !PHONE_PATTERN.matches(phone) ->
                    status.text = "请输入有效的 11 位手机号"
                else -> {
                    status.text = "注册中..."
                    // Only input that passed every check above reaches the server.
                    userApi.register(name, pass, nickname, phone) { result ->
                        result.fold(
                            { onAuthenticated(it) },
                            { status.text = "注册失败：${it.message}" },
                        )
                    }
                }
            }
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 48.dp
            ).withMargins(top = 20.dp, bottom = 8.dp)
        })
        root.addView(Button(activity).apply {
            setTextColor(SampleTheme.textPrimary)
            background = rounded(SampleTheme.surface, 8f, SampleTheme.border); text = "返回登录"
            setOnClickListener { screen = Screen.LOGIN; activity.setContentView(createView()) }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 44.dp
            )
        })
        root.addView(status)
        scroll.addView(root)
        return scroll
    }

    private fun createSsoView(): View {
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(SampleTheme.background)
        root.addView(Button(activity).apply {
            setTextColor(SampleTheme.textPrimary)
            background = rounded(SampleTheme.surface, 8f, SampleTheme.border); text = "取消登录"
            // leaveSso runs before the rebuild, so the WebView is destroyed and any pending
            // exchange is ignored.
            setOnClickListener { leaveSso(Screen.LOGIN); activity.setContentView(createView()) }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 44.dp
            )
        })
        // Reuses the live WebView when there is one. Only a fresh one gets JavaScript, DOM
        // storage, the client and the start URL load.
        val web = webView ?: WebView(activity).also { view ->
            view.settings.javaScriptEnabled = true; view.settings.domStorageEnabled = true
            view.webViewClient = object : WebViewClient() {
                // Only top-level navigations are inspected. Returning true keeps the WebView from
                // loading a return URL that handleSsoReturn has consumed.
                override fun shouldOverrideUrlLoading(
                    view: WebView, request: WebResourceRequest
                ): Boolean = request.isForMainFrame && handleSsoReturn(view, request.url)

                override fun onReceivedError(
                    view: WebView, request: WebResourceRequest, error: WebResourceError
                ) {
                    // The identity check ignores callbacks from a WebView that leaveSso has
                    // already detached. After a ticket is taken, page errors no longer abort the
                    // flow.
                    if (request.isForMainFrame && view === webView && !exchangingSso) {
                        failSso("登录页面暂时无法连接，请重试")
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView, request: WebResourceRequest,
                    response: WebResourceResponse
                ) {
                    if (request.isForMainFrame && view === webView && !exchangingSso) {
                        // Shows the HTTP status code, for example 503, in the message.
                        failSso("第一课堂登录暂不可用（HTTP ${response.statusCode}），请稍后重试")
                    }
                }
            }
            view.loadUrl(BackendSetting.resolve("https://app.example") + "/api/v1/auth/sso/start")
        }
        (web.parent as? ViewGroup)?.removeView(web)
        web.setBackgroundColor(SampleTheme.background)
        webView = web
        // A height of 0 with weight 1 makes the page fill the space left between the cancel button
        // and the subtitle.
        root.addView(web, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(subtitle("完成第一课堂授权后将自动登录"))
        return root
    }

    private fun handleSsoReturn(view: WebView, uri: Uri): Boolean {
        // Navigations from a stale WebView, or arriving after the screen has left SSO, load
        // normally.
        if (view !== webView || screen != Screen.SSO) return false
        val expected = Uri.parse(BackendSetting.resolve("https://app.example"))
        // Scheme, host, port and path must all match; anything else, including other paths on the
        // same host, is not a return.
        if (uri.scheme != expected.scheme || uri.host != expected.host ||
            uri.port != expected.port || uri.path != "/login"
        ) return false
        val ticket = uri.getQueryParameter("sso_ticket")
        val code = uri.getQueryParameter("sso_error")
        // A login-path URL with neither parameter is let through to load like any other page.
        if (ticket == null && code == null) return false
        // While an exchange runs, further return navigations are swallowed without starting a
        // second one.
        if (exchangingSso) return true
        if (code != null) {
            // Known error codes get specific messages. Any other code gets a generic retry
            // message.
            failSso(when (code) {
                "denied" -> "已取消第一课堂授权"
                "invalid_state" -> "登录请求已过期，请重新登录"
                else -> "第一课堂登录未完成，请重试或联系管理员确认登录配置"
            })
            return true
        }
        // A present but blank ticket is treated as expired rather than sent.
        val ssoTicket = ticket?.takeIf(String::isNotBlank) ?: run {
            failSso("登录状态已过期，请重新登录")
            return true
        }
        // Splits the cookie header into trimmed "name=value" entries. With no cookies, orEmpty
        // gives "", which splits into one empty entry and so finds no match.
        val cookies = CookieManager.getInstance()
            .getCookie(BackendSetting.resolve("https://app.example") + "/api/v1/auth/sso/session")
            .orEmpty().split(';').map(String::trim)
        // The whole "name=value" entry of the browser-bound cookie is sent along with the ticket.
        val browserCookie = cookies.firstOrNull { it.startsWith("mynatalk_sso_browser=") }
            ?.takeIf(String::isNotBlank) ?: run {
            failSso("登录状态已过期，请重新登录")
            return true
        }
        // The flag is set before the request so that any navigation or page error arriving
        // meanwhile is ignored.
        exchangingSso = true
        // Captures the current generation. If leaveSso or reset runs before the reply, the counter
        // has moved and the reply is dropped.
        val generation = ssoGeneration
        Toast.makeText(activity, "正在完成第一课堂登录…", Toast.LENGTH_SHORT).show()
        ssoRequest = userApi.ssoSession(ssoTicket, browserCookie) { result ->
            if (generation != ssoGeneration || screen != Screen.SSO) return@ssoSession
            result.fold(
                {
                    val session = AuthSession(it.token, it.user)
                    // The next screen depends on whether the account already has a phone bound.
                    val next = if (it.phoneBound) Screen.LOGIN else Screen.PHONE_BINDING
                    // Tears down the WebView and moves to the next screen before any callback or
                    // redraw runs.
                    leaveSso(next)
                    if (it.phoneBound) {
                        pendingSsoSession = null
                        onAuthenticated(session)
                    } else {
                        // Kept for the phone-binding screen, which needs its token.
                        pendingSsoSession = session
                        activity.setContentView(createView())
                    }
                },
                { failSso("第一课堂登录失败，请重新登录") },
            )
        }
        return true
    }

    /**
     * Stores the message, ends SSO and redraws the login screen, which shows the message in its
     * status line.
     */
    private fun failSso(message: String) {
        loginStatusMessage = message
        leaveSso(Screen.LOGIN)
        activity.setContentView(createView())
    }

    /** Completes mandatory phone binding before entering the app. */
    private fun createPhoneBindingView(): View {
        val scroll = ScrollView(activity)
        scroll.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        scroll.setBackgroundColor(SampleTheme.background)
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER_HORIZONTAL
        root.setPadding(28.dp, 60.dp, 28.dp, 28.dp)
        root.addView(title("绑定手机号", 28f))
        root.addView(subtitle("已通过第一课堂登录，请绑定手机号后继续"))
        val phone = labeledInput(root, "手机号", "请输入 11 位手机号",
            InputType.TYPE_CLASS_PHONE)
        val status = statusText()
        root.addView(primaryButton("绑定并继续") {
            val value = phone.text?.toString()?.trim().orEmpty()
            val session = pendingSsoSession
            // The phone format is checked before the session, so a bad number is reported even
            // when the session is gone.
            if (!PHONE_PATTERN.matches(value)) {
                status.text = "请输入有效的 11 位手机号"
                return@primaryButton
            }
            if (session == null) {
                status.text = "登录状态已过期，请重新登录"
                return@primaryButton
            }
            status.text = "绑定中..."
            // Binds the phone with the held session's token. On success that same session is
            // handed on.
            userApi.ssoBindPhone(session.token, value) { result ->
                result.fold(
                    {
                        pendingSsoSession = null
                        // Resets the screen so the next createView after sign-out starts at login.
                        screen = Screen.LOGIN
                        onAuthenticated(session)
                    },
                    { status.text = "绑定失败：${it.message}" },
                )
            }
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 48.dp
            ).withMargins(top = 20.dp)
        })
        root.addView(status); scroll.addView(root); return scroll
    }

    /** A private field wrapper whose eye can reveal only while touched. */
    private fun passwordInputView(input: EditText): View {
        val button = ImageButton(activity).apply {
            setImageResource(R.drawable.ic_password_eye)
            imageTintList = ColorStateList.valueOf(SampleTheme.link)
            background = null
            contentDescription = "按住显示密码，松开后隐藏"
            isFocusable = false
            isFocusableInTouchMode = false
            setPadding(12.dp, 12.dp, 12.dp, 12.dp)
        }
        // Each field gets its own reveal state and tracked pointer, captured by the closures
        // below.
        var visible = false
        var activePointerId = MotionEvent.INVALID_POINTER_ID
        fun reveal(show: Boolean) {
            // Skips repeat calls, so a move event that keeps the same inside or outside state does
            // no work.
            if (visible == show) return
            visible = show
            // Swapping transformationMethod can move the caret, so the selection is saved and put
            // back. Negative values mean there was no selection, and restoring is skipped.
            val selectionStart = input.selectionStart
            val selectionEnd = input.selectionEnd
            input.transformationMethod =
                if (show) null else PasswordTransformationMethod.getInstance()
            if (selectionStart >= 0 && selectionEnd >= 0) {
                input.setSelection(selectionStart, selectionEnd)
            }
            button.setImageResource(
                if (show) R.drawable.ic_password_eye_off else R.drawable.ic_password_eye)
            button.contentDescription =
                if (show) "松开隐藏密码" else "按住显示密码，松开后隐藏"
            // The pressed state mirrors whether the text is shown.
            button.isPressed = show
        }
        val hide = {
            activePointerId = MotionEvent.INVALID_POINTER_ID
            reveal(false)
        }
        passwordHiders.add(hide)
        input.transformationMethod = PasswordTransformationMethod.getInstance()
        // Leaving the field always masks it.
        input.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) hide()
        }
        // A click only hides, so an accessibility click cannot leave the password shown.
        button.setOnClickListener { hide() }
        button.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                // Tracks the first finger and stops the parent ScrollView from taking over the
                // gesture while it is held.
                MotionEvent.ACTION_DOWN -> {
                    activePointerId = event.getPointerId(0)
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    reveal(true)
                }
                // Lifting, cancelling, touching outside, or adding or removing a second finger all
                // end the reveal.
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_OUTSIDE,
                MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_POINTER_UP -> {
                    hide()
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                    // performClick runs only for a real release. It reaches the click listener,
                    // whose hide is then a no-op.
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                        view.performClick()
                    }
                }
                // Follows only the tracked pointer. For example, sliding to x = -1 hides the text
                // and sliding back inside shows it again.
                MotionEvent.ACTION_MOVE -> {
                    val index = event.findPointerIndex(activePointerId)
                    val inside = index >= 0 &&
                        event.getX(index) >= 0f && event.getX(index) < view.width &&
                        event.getY(index) >= 0f && event.getY(index) < view.height
                    reveal(inside)
                }
                else -> {}
            }
            // Consumes every event so the button's default touch handling never runs.
            true
        }

        // The frame takes over the field's margins. The 56dp right padding keeps text clear of the
        // 48dp button at the end.
        return PasswordRevealLayout(activity, hide).apply {
            layoutParams = input.layoutParams
            background = rounded(SampleTheme.surface, 8f, SampleTheme.border)
            input.background = null
            input.setPadding(12.dp, 12.dp, 56.dp, 12.dp)
            addView(input, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(button, FrameLayout.LayoutParams(
                48.dp, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END or Gravity.CENTER_VERTICAL))
        }
    }

    /**
     * Adds a muted label and the field to parent, and returns the EditText.
     */
    private fun labeledInput(
        parent: LinearLayout,
        label: String,
        hint: String,
        inputType: Int? = null,
    ): EditText {
        parent.addView(TextView(activity).apply {
            text = label; textSize = 13f
            setTextColor(SampleTheme.textMuted)
            setPadding(0, 12.dp, 0, 4.dp)
        })
        val input = styledInput(hint, inputType)
        // Only the exact password inputType gets the reveal wrapper. Any other type is added bare.
        parent.addView(
            if (inputType == (InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                passwordInputView(input)
            } else {
                input
            }
        )
        return input
    }

    /**
     * Builds a themed single-line field whose text is restored from drafts and saved back on every
     * edit.
     */
    private fun styledInput(hint: String, inputType: Int? = null): EditText =
        EditText(activity).apply {
            this.hint = hint
            // A null inputType leaves the EditText default in place.
            inputType?.let { this.inputType = it }
            setSingleLine()
            setTextColor(SampleTheme.textPrimary)
            setHintTextColor(SampleTheme.textMuted)
            setLinkTextColor(SampleTheme.link)
            highlightColor = Color.argb(64, 37, 99, 235)
            background = rounded(SampleTheme.surface, 8f, SampleTheme.border)
            setPadding(12.dp, 12.dp, 12.dp, 12.dp)
            minHeight = 48.dp
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).withMargins(top = 8.dp)
            // Tint the text cursor with the theme's link color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                textCursorDrawable = textCursorDrawable?.mutate()?.apply {
                    setTint(SampleTheme.link)
                }
            }
            // The key uses the screen as it is while the field is built. For example, "REGISTER:"
            // followed by the hint.
            val draftKey = "${screen}:${hint}"
            setText(inputDrafts[draftKey].orEmpty())
            // Puts the caret after any restored text.
            setSelection(text.length)
            // Remember typed text per screen and hint so recreated views keep it.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    text: CharSequence?, start: Int, count: Int, after: Int
                ) = Unit

                override fun onTextChanged(
                    text: CharSequence?, start: Int, before: Int, count: Int
                ) = Unit

                override fun afterTextChanged(text: Editable?) {
                    inputDrafts[draftKey] = text?.toString().orEmpty()
                }
            })
        }

    private fun title(value: String, size: Float): TextView =
        TextView(activity).apply {
            text = value; textSize = size; typeface = Typeface.DEFAULT_BOLD
            setTextColor(SampleTheme.textPrimary)
        }

    private fun subtitle(value: String): TextView =
        TextView(activity).apply {
            text = value; textSize = 14f; setTextColor(SampleTheme.textMuted)
            setPadding(0, 6.dp, 0, 24.dp)
        }

    /**
     * Starts with value, which only the login screen supplies.
     */
    private fun statusText(value: String = ""): TextView =
        TextView(activity).apply {
            text = value; setTextColor(SampleTheme.accentLight); textSize = 13f
            setPadding(0, 14.dp, 0, 0)
        }

    /**
     * Builds a 44dp-high, rounded, white-text button that runs action on click. Callers that need
     * margins or another height replace its layoutParams.
     */
    private fun primaryButton(
        label: String,
        color: Int = SampleTheme.accent,
        action: () -> Unit,
    ): Button =
        Button(activity).apply {
            text = label; background = rounded(color, 8f)
            setTextColor(Color.WHITE); setOnClickListener { action() }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 44.dp
            )
        }

    /**
     * Steps run in a set order. The generation is bumped and the request cancelled first so a late
     * reply is dropped. webView is nulled before stopLoading and destroy so client callbacks fail
     * their identity check. Calling this when no SSO is active only sets the screen.
     */
    private fun leaveSso(destination: Screen) {
        ssoGeneration++
        ssoRequest?.cancel()
        ssoRequest = null
        exchangingSso = false
        val web = webView
        webView = null
        screen = destination
        web?.stopLoading()
        (web?.parent as? ViewGroup)?.removeView(web)
        web?.destroy()
    }

    private companion object {
        /**
         * Eleven digits that start with 1 followed by 3 to 9. "13812345678" matches, while
         * "1381234567" with ten digits does not.
         */
        val PHONE_PATTERN = Regex("""^1[3-9]\d{9}$""")
    }
}
