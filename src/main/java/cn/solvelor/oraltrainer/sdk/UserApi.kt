/*
 * The account, course, record, favourite and vocabulary client of the SDK. Each call runs on a
 * cached thread pool and hands its Result to onComplete on the main looper; register checks the
 * mainland phone number against the file-private PHONE_PATTERN before anything is sent.
 */
package cn.solvelor.oraltrainer.sdk

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The whole string must be 1, then 3–9, then nine digits.
 */
private val PHONE_PATTERN = Regex("^1[3-9]\\d{9}$")

/** Account, course, record, favorite and vocabulary API. */
class UserApi(
    context: Context,
    private val config: OralTrainerSdkConfig,
) {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newCachedThreadPool()
    private val baseUri = Uri.parse(config.sentenceBoundaryApiBaseUrl)

    init {
        require(baseUri.scheme == "https" || baseUri.scheme == "http") {
            "sentenceBoundaryApiBaseUrl must use http or https."
        }
    }

    fun register(
        username: String,
        password: String,
        nickname: String? = null,
        phone: String,
        onComplete: (Result<AuthSession>) -> Unit,
    ): CancellableRequest = submit(onComplete) {
        requestRegisterBlocking("api/v1/auth/register", username, password, nickname, phone)
    }

    fun login(
        username: String,
        password: String,
        onComplete: (Result<AuthSession>) -> Unit,
    ): CancellableRequest = submit(onComplete) {
        requestBlocking("api/v1/auth/login", username, password, auth = false)
    }

    /** Exchanges an SSO access token for a session. */
    fun ssoExchange(
        accessToken: String,
        onComplete: (Result<SsoExchangeResult>) -> Unit,
    ): CancellableRequest = submit(onComplete) {
        val body = JSONObject().put("access_token", accessToken).toString()
        val response = request("api/v1/auth/sso/exchange", body = body, method = "POST")
        JSONObject(response).toSsoExchangeResult()
    }

    /** Exchanges a handoff ticket, sent together with the browser cookie, for a session. */
    fun ssoSession(
        ticket: String,
        browserCookie: String,
        onComplete: (Result<SsoExchangeResult>) -> Unit,
    ): CancellableRequest = submit(onComplete) {
        require(baseUri.scheme == "https") { "第一课堂登录需要 HTTPS 服务地址" }
        require(Regex("mynatalk_sso_browser=[A-Za-z0-9_-]{20,256}").matches(browserCookie)) {
            "登录状态已过期，请重新登录"
        }
        val body = JSONObject().put("ticket", ticket).toString()
        val response = request(
            "api/v1/auth/sso/session",
            body = body,
            cookie = browserCookie,
        )
        JSONObject(response).toSsoExchangeResult()
    }

    fun ssoBindPhone(
        token: String,
        phone: String,
        onComplete: (Result<Unit>) -> Unit,
    ): CancellableRequest = submitUnit(onComplete, token) {
        val body = JSONObject().put("phone", phone).toString()
        request("api/v1/auth/sso/bind-phone", token, body, method = "POST")
    }

    fun courses(
        token: String,
        onComplete: (Result<List<Course>>) -> Unit,
    ): CancellableRequest = submitObject(onComplete, token) { authToken ->
        getBlocking(authToken, "api/v1/courses").toCourses()
    }

    fun currentUser(
        token: String,
        onComplete: (Result<AuthUser>) -> Unit,
    ): CancellableRequest = submitObject(onComplete, token) { authToken ->
        val json = JSONObject(request("api/v1/auth/me", authToken))
        AuthUser(
            id = json.getString("id"),
            username = json.getString("username"),
            nickname = json.getString("nickname"),
        )
    }

    fun enroll(
        token: String,
        videoHash: String,
        onComplete: (Result<Unit>) -> Unit,
    ): CancellableRequest = submitUnit(onComplete, token) {
        request("api/v1/courses/$videoHash/enroll", it, method = "POST")
    }

    fun results(
        token: String,
        onComplete: (Result<List<UserResult>>) -> Unit,
    ): CancellableRequest = submitObject(onComplete, token) { authToken ->
        getBlocking(authToken, "api/v1/me/results").toUserResults()
    }

    fun dubShares(
        token: String,
        onComplete: (Result<List<UserDubShare>>) -> Unit,
    ): CancellableRequest = submitObject(onComplete, token) { authToken ->
        getBlocking(authToken, "api/v1/me/dub-shares").toUserDubShares()
    }

    fun deleteResult(
        token: String,
        attemptId: String,
        onComplete: (Result<Unit>) -> Unit,
    ): CancellableRequest = submitUnit(onComplete, token) {
        request("api/v1/me/results/$attemptId", it, method = "DELETE")
    }

    fun deleteDubShare(
        token: String,
        shareId: String,
        onComplete: (Result<Unit>) -> Unit,
    ): CancellableRequest = submitUnit(onComplete, token) {
        request("api/v1/me/dub-shares/$shareId", it, method = "DELETE")
    }

    fun sentenceFavorites(
        token: String,
        onComplete: (Result<List<UserSentenceFavorite>>) -> Unit,
    ): CancellableRequest = submitObject(onComplete, token) { authToken ->
        getBlocking(authToken, "api/v1/me/sentence-favorites").toUserSentenceFavorites()
    }

    fun addSentenceFavorite(
        token: String,
        videoHash: String,
        sentenceIndex: Int,
        courseTitle: String = "",
        text: String = "",
        zhText: String = "",
        onComplete: (Result<Unit>) -> Unit,
    ): CancellableRequest = submitUnit(onComplete, token) {
        val body = JSONObject()
            .put("video_hash", videoHash)
            .put("sentence_index", sentenceIndex)
            .put("course_title", courseTitle)
            .put("text", text)
            .put("zh_text", zhText)
            .toString()
        request("api/v1/me/sentence-favorites", it, body, method = "PUT")
    }

    fun deleteSentenceFavorite(
        token: String,
        videoHash: String,
        sentenceIndex: Int,
        onComplete: (Result<Unit>) -> Unit,
    ): CancellableRequest = submitUnit(onComplete, token) {
        request(
            "api/v1/me/sentence-favorites/$videoHash/$sentenceIndex",
            it,
            method = "DELETE",
        )
    }

    fun vocabulary(
        token: String,
        onComplete: (Result<List<UserVocabularyEntry>>) -> Unit,
    ): CancellableRequest = submitObject(onComplete, token) { authToken ->
        getBlocking(authToken, "api/v1/me/vocabulary").toUserVocabulary()
    }

    fun upsertVocabulary(
        token: String,
        word: String,
        reference: String,
        courseTitle: String,
        sentenceIndex: Int,
        explanation: String = "",
        onComplete: (Result<UserVocabularyEntry>) -> Unit,
    ): CancellableRequest = submitObject(onComplete, token) { authToken ->
        val body = JSONObject()
            .put("word", word)
            .put("reference", reference)
            .put("course_title", courseTitle)
            .put("sentence_index", sentenceIndex)
            .put("explanation", explanation)
        JSONObject(request("api/v1/me/vocabulary", authToken, body.toString()))
            .toUserVocabularyEntry()
    }

    fun updateVocabularyExplanation(
        token: String,
        wordId: String,
        explanation: String,
        onComplete: (Result<UserVocabularyEntry>) -> Unit,
    ): CancellableRequest = submitObject(onComplete, token) { authToken ->
        val body = JSONObject().put("explanation", explanation)
        JSONObject(
            request(
                "api/v1/me/vocabulary/$wordId/explanation",
                authToken,
                body.toString(),
            )
        ).toUserVocabularyEntry()
    }

    fun deleteVocabulary(
        token: String,
        wordId: String,
        onComplete: (Result<Unit>) -> Unit,
    ): CancellableRequest = submitUnit(onComplete, token) {
        request("api/v1/me/vocabulary/$wordId", it, method = "DELETE")
    }

    fun dubShareDetail(
        shareId: String,
        onComplete: (Result<DubShareDetail>) -> Unit,
    ): CancellableRequest = submit(onComplete) {
        JSONObject(request("api/v1/dub-shares/$shareId", method = "GET")).toDubShareDetail()
    }

    fun release() { executor.shutdownNow() }

    private fun <T> submit(
        onComplete: (Result<T>) -> Unit,
        operation: () -> T,
    ): CancellableRequest {
        val future = executor.submit {
            post(onComplete, runCatching(operation))
        }
        return CancellableRequest(future)
    }

    private fun <T> submitObject(
        onComplete: (Result<T>) -> Unit,
        token: String,
        operation: (String) -> T,
    ): CancellableRequest = submit(onComplete) { operation(token) }

    private fun submitUnit(
        onComplete: (Result<Unit>) -> Unit,
        token: String,
        operation: (String) -> Unit,
    ): CancellableRequest = submit(onComplete) { operation(token) }

    private fun <T> post(onComplete: (Result<T>) -> Unit, result: Result<T>) {
        if (!Thread.currentThread().isInterrupted) {
            mainHandler.post { onComplete(result) }
        }
    }

    private fun requestBlocking(
        path: String,
        username: String,
        password: String,
        auth: Boolean,
    ): AuthSession {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .toString()
        return JSONObject(request(path, body = body, method = "POST")).toSession()
    }

    private fun requestRegisterBlocking(
        path: String, username: String, password: String, nickname: String?, phone: String,
    ): AuthSession {
        val trimmedPhone = phone.trim()
        if (trimmedPhone.isEmpty()) throw IllegalArgumentException("请填写手机号")
        if (!PHONE_PATTERN.matches(trimmedPhone)) {
            throw IllegalArgumentException("请输入有效的 11 位手机号")
        }
        val body = JSONObject().put("username", username).put("password", password)
            .apply { nickname?.takeIf { it.isNotBlank() }?.let { put("nickname", it) } }
            .put("phone", trimmedPhone)
            .toString()
        return JSONObject(request(path, body = body, method = "POST")).toSession()
    }

    private fun getBlocking(token: String, path: String): JSONArray =
        JSONArray(request(path, token, method = "GET"))

    private fun JSONArray.toCourses(): List<Course> = List(length()) { index ->
        getJSONObject(index).let {
            Course(
                videoHash = it.getString("video_hash"),
                title = it.getString("title"),
                durationMs = if (it.isNull("duration_ms")) null else it.getLong("duration_ms"),
                language = if (it.isNull("language")) null else it.getString("language"),
                sentenceCount = it.getInt("sentence_count"),
                streamUrl = it.getString("stream_url"),
                enrolled = it.getBoolean("enrolled"),
                contentType = if (it.isNull("content_type")) null else it.optString("content_type"),
                categoryPaths = parseCategoryPaths(it),
            )
        }
    }

    private fun JSONArray.toUserResults(): List<UserResult> = List(length()) { index ->
        getJSONObject(index).let {
            UserResult(
                attemptId = it.getString("attempt_id"),
                videoHash = it.getString("video_hash"),
                courseTitle = it.getString("course_title"),
                sentenceIndex = it.getInt("sentence_index"),
                sentenceText = it.getString("sentence_text"),
                overallScore = it.getDouble("overall_score").toFloat(),
                passed = it.getBoolean("passed"),
                createdAt = it.getString("created_at"),
            )
        }
    }

    private fun JSONArray.toUserDubShares(): List<UserDubShare> = List(length()) { index ->
        getJSONObject(index).let {
            UserDubShare(
                shareId = it.getString("share_id"),
                videoHash = it.getString("video_hash"),
                courseTitle = it.getString("course_title"),
                title = it.getString("title"),
                segmentCount = it.getInt("segment_count"),
                averageScore = it.getDouble("average_score").toFloat(),
                createdAt = it.getString("created_at"),
            )
        }
    }

    private fun JSONObject.toDubShareDetail(): DubShareDetail {
        val segmentsArray = optJSONArray("segments") ?: JSONArray()
        val segments = List(segmentsArray.length()) { index ->
            segmentsArray.getJSONObject(index).let { segment ->
                val rawDetails = segment.optJSONObject("score_details") ?: JSONObject()
                val details = buildMap {
                    rawDetails.keys().forEach { key ->
                        if (!rawDetails.isNull(key)) {
                            put(key, rawDetails.optDouble(key).toFloat())
                        }
                    }
                }
                DubShareSegmentDetail(
                    index = segment.getInt("index"),
                    overallScore = segment.optDouble("overall_score", 0.0).toFloat(),
                    recognizedText = segment.optString("recognized_text"),
                    scoreDetails = details,
                    audioUrl = segment.getString("audio_url"),
                )
            }
        }
        return DubShareDetail(
            shareId = getString("share_id"),
            videoHash = getString("video_hash"),
            title = optString("title"),
            segments = segments,
        )
    }

    private fun JSONArray.toUserSentenceFavorites(): List<UserSentenceFavorite> =
        List(length()) { index ->
            getJSONObject(index).let {
                UserSentenceFavorite(
                    videoHash = it.getString("video_hash"),
                    sentenceIndex = it.getInt("sentence_index"),
                    courseTitle = it.optString("course_title"),
                    text = it.optString("text"),
                    zhText = it.optString("zh_text"),
                    createdAt = it.getString("created_at"),
                )
            }
        }

    private fun JSONArray.toUserVocabulary(): List<UserVocabularyEntry> =
        List(length()) { index -> getJSONObject(index).toUserVocabularyEntry() }

    private fun JSONObject.toUserVocabularyEntry(): UserVocabularyEntry =
        UserVocabularyEntry(
            id = getString("id"),
            wordKey = getString("word_key"),
            word = getString("word"),
            reference = optString("reference"),
            courseTitle = optString("course_title"),
            sentenceIndex = optInt("sentence_index", -1),
            explanation = optString("explanation"),
            createdAt = getString("created_at"),
            updatedAt = getString("updated_at"),
        )

    private fun request(
        path: String,
        token: String? = null,
        body: String? = null,
        method: String = if (body == null) "GET" else "POST",
        cookie: String? = null,
    ): String {
        val uri = Uri.parse(config.sentenceBoundaryApiBaseUrl)
            .buildUpon()
            .appendEncodedPath(path)
            .build()
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = config.connectTimeoutMs
                readTimeout = config.readTimeoutMs
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", config.userAgent)
                // Redirects are not followed while the browser cookie is sent.
                if (cookie != null) {
                    instanceFollowRedirects = false
                    setRequestProperty("Cookie", cookie)
                }
                if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toByteArray()) }
                }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                config.notifyIfSessionExpired(code, token)
                throw UserApiException(code, response)
            }
            return response
        } finally {
            connection.disconnect()
        }
    }

    private fun JSONObject.toSession(): AuthSession {
        val user = getJSONObject("user")
        return AuthSession(
            token = getString("token"),
            user = AuthUser(
                id = user.getString("id"),
                username = user.getString("username"),
                nickname = user.getString("nickname"),
            ),
        )
    }

    private fun JSONObject.toSsoExchangeResult(): SsoExchangeResult {
        val user = getJSONObject("user")
        return SsoExchangeResult(
            token = getString("token"),
            user = AuthUser(
                id = user.getString("id"),
                username = user.getString("username"),
                nickname = user.getString("nickname"),
            ),
            phoneBound = optBoolean("phone_bound", false),
            isNewUser = optBoolean("is_new_user", false),
        )
    }
}
