/*
 * Stands in for the app's backend (accounts and one-click sign-in, courses, media, sentence
 * boundaries, speech assessment, results, dub shares, favourites, vocabulary, explanations,
 * subtitle translation and the app update check): an HTTPS server on a free loopback port that
 * keeps its state in memory for the run. shared() starts one per JVM; main() starts one alone.
 * Tests set up what the app cannot through a few members: latest version, injected failures and
 * revoked tokens, SSO access tokens. Paths and JSON names follow shared/BACKEND.md.
 */
package backendstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Collections
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the app's HTTPS calls from in-memory state, all under one lock. handle reads the whole
 * body, adds "METHOD /path" to requestLog and checks injected failures, which take priority. Media
 * and download paths then go to serveFile, which honours Range; any other path goes to route.
 * route tests "METHOD /path" against its patterns in order, the first match answers, and an
 * unmatched path gets 404. A Fail becomes its status with {detail}, and any other exception
 * becomes 400 with its message. Register, login and SSO replies map a new random bearer token to
 * the account, which user() looks up. Each course's audio is built at construction, and the
 * SHA-256 of that audio identifies the course in paths.
 */
class BackendStub private constructor(keyStore: File) {
    /** One sentence of a course, where it lies in the course audio. */
    class Sentence(val index: Int, val startMs: Long, val endMs: Long, val text: String)

    /** A seeded course; hash is the SHA-256 hex of its audio bytes. */
    class Course(
        val title: String,
        val language: String?,
        val contentType: String?,
        val categoryPaths: List<String>,
        texts: List<String>,
    ) {
        val audio: ByteArray
        val sentences: List<Sentence>
        val hash: String
        val durationMs: Long

        init {
            val (wav, spans) = StubMedia.buildWav(texts)
            audio = wav
            sentences = texts.mapIndexed { i, t -> Sentence(i, spans[i].startMs, spans[i].endMs, t) }
            hash = sha256(wav)
            durationMs = StubMedia.durationMs(wav)
        }
    }

    private class User(val id: String, val username: String, val password: String, val nickname: String) {
        var phone: String? = null
        val enrolled = HashSet<String>()
        val results = ArrayList<MutableMap<String, Any?>>()
        val favorites = LinkedHashMap<String, Map<String, Any?>>()
        val vocabulary = LinkedHashMap<String, MutableMap<String, Any?>>()
    }

    private class Share(val id: String, val owner: User, val course: Course, val title: String,
                        val segments: List<Map<String, Any?>>, val audio: Map<Int, ByteArray>,
                        val createdAt: String, val scored: List<Double>)

    private class Failure(val method: String?, val path: String, val status: Int, var times: Int)
    private class Ticket(val browser: String, val expires: Instant)
    private class Reply(val status: Int, val body: ByteArray, val type: String,
                        val headers: Map<String, String> = emptyMap())
    private class Fail(val status: Int, val detail: String) : Exception(detail)

    val courses: List<Course> = listOf(
        Course("Daily Greetings", "en", "audio/wav", listOf("英语/日常"), listOf(
            "Good morning, how are you?", "I am fine, thank you.",
            "Nice to meet you again.", "See you later today!")),
        Course("Business Meeting", "en", "audio/wav", listOf("英语/商务", "职场"), listOf(
            "Let us start the meeting.", "Please share your screen.", "We will finish at noon.")),
        Course("Travel Phrases", "en", null, listOf("英语/日常/旅行"), listOf(
            "Where is the train station?", "How much is this ticket?",
            "Can you help me, please?", "Thank you very much.", "Have a nice trip.")),
        Course("Petit Déjeuner", "fr", "audio/wav", emptyList(), listOf(
            "Bonjour tout le monde.", "Je voudrais un café.", "Merci beaucoup, madame.")),
    )

    private val server: HttpsServer
    val baseUrl: String

    /** Every request as "METHOD /path", oldest first, so a test can tell what the app sent. */
    val requestLog: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** The newest app version GET api/v1/app/latest reports; the manifest's by default. */
    @Volatile var latestVersionName = "1.0.0"
        private set
    @Volatile var latestVersionCode = 1
        private set

    private val lock = Any()
    private val random = SecureRandom()
    private var nextId = 1
    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, User>()
    private val tickets = HashMap<String, Ticket>()
    private val accessTokens = HashMap<String, String?>()
    private val shares = LinkedHashMap<String, Share>()
    private val translationJobs = HashMap<String, Int>()
    private val explainVersions = HashMap<String, Int>()
    private val failures = ArrayList<Failure>()

    init {
        val keys = KeyStore.getInstance("PKCS12")
        keyStore.inputStream().use { keys.load(it, PASSWORD) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, PASSWORD)
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        baseUrl = "https://localhost:${server.address.port}"
    }

    fun setLatestVersion(versionName: String, versionCode: Int) {
        latestVersionName = versionName
        latestVersionCode = versionCode
    }

    /**
     * The next [times] requests whose path starts with [path] (and whose method is [method], when
     * given) get HTTP [status] with {detail}, before any other handling.
     */
    fun fail(path: String, status: Int, times: Int = 1, method: String? = null) {
        synchronized(lock) { failures += Failure(method, path, status, times) }
    }

    fun clearFailures() = synchronized(lock) { failures.clear() }

    /** Forgets a token, as when a session expires: requests carrying it then get HTTP 401. */
    fun revokeToken(token: String) = synchronized(lock) { tokens.remove(token); Unit }

    /**
     * An access token as the sign-in provider would hand the app, for api/v1/auth/sso/exchange:
     * for [username]'s account, or (null) for a fresh SSO account without a phone.
     */
    fun ssoAccessToken(username: String? = null): String =
        synchronized(lock) { randomId(24).also { accessTokens[it] = username } }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.use { it.readBytes() }
            val method = exchange.requestMethod
            val path = exchange.requestURI.rawPath
            requestLog += "$method $path"
            if (path.startsWith("/media/") || path.startsWith("/downloads/")) {
                synchronized(lock) { injectedFailure(method, path) } ?: serveFile(exchange, path)
            } else {
                synchronized(lock) { injectedFailure(method, path) ?: route(exchange, method, path, body) }
            }
        } catch (fail: Fail) {
            json(fail.status, mapOf("detail" to fail.detail))
        } catch (error: Exception) {
            json(400, mapOf("detail" to (error.message ?: error.toString())))
        }
        try {
            reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        } catch (_: Exception) {
            // The client went away mid-reply (the player often drops a ranged read).
        } finally {
            exchange.close()
        }
    }

    private fun injectedFailure(method: String, path: String): Reply? {
        val failure = failures.firstOrNull {
            it.times > 0 && path.startsWith(it.path) && (it.method == null || it.method == method)
        } ?: return null
        if (--failure.times <= 0) failures.remove(failure)
        return json(failure.status, mapOf("detail" to "stand-in failure ${failure.status}"))
    }

    private fun route(exchange: HttpExchange, method: String, path: String, raw: ByteArray): Reply {
        val key = "$method $path"
        fun m(pattern: String): List<String>? = Regex(pattern).matchEntire(key)?.groupValues?.drop(1)
        val body by lazy { JSONObject(String(raw, Charsets.UTF_8).ifBlank { "{}" }) }
        val hash = "([0-9a-fA-F]{64})"
        m("GET /api/v1/app/latest")?.let {
            return ok(mapOf("version_name" to latestVersionName, "version_code" to latestVersionCode,
                "download_url" to "$baseUrl/downloads/oraltrainer-$latestVersionName.apk"))
        }
        m("POST /api/v1/auth/register")?.let { return register(body) }
        m("POST /api/v1/auth/login")?.let {
            val user = users[body.str("username").trim()]
            if (user == null || user.password != body.str("password")) throw Fail(401, "用户名或密码错误")
            return ok(session(user))
        }
        m("GET /api/v1/auth/sso/start")?.let { return ssoStart() }
        m("POST /api/v1/auth/sso/session")?.let {
            val browser = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';').map(String::trim)
                .firstOrNull { it.startsWith("$SSO_COOKIE=") }?.substringAfter('=')
            val ticket = tickets.remove(body.str("ticket")) ?: throw Fail(400, "invalid_ticket")
            if (ticket.expires.isBefore(Instant.now())) throw Fail(400, "expired_ticket")
            if (browser != ticket.browser) throw Fail(403, "browser_mismatch")
            val (user, isNew) = ssoUser(null)
            return ssoReply(user, isNew)
        }
        m("POST /api/v1/auth/sso/exchange")?.let {
            val accessToken = body.str("access_token")
            if (!accessTokens.containsKey(accessToken)) throw Fail(401, "invalid_access_token")
            val (user, isNew) = ssoUser(accessTokens[accessToken])
            // Later exchanges of the same access token sign in the account the first one made.
            accessTokens[accessToken] = user.username
            return ssoReply(user, isNew)
        }
        m("POST /api/v1/auth/sso/bind-phone")?.let {
            val user = user(exchange, true)!!
            val phone = body.str("phone").trim()
            if (!PHONE.matches(phone)) throw Fail(400, "请输入有效的 11 位手机号")
            user.phone = phone
            return ok(mapOf("phone_bound" to true))
        }
        m("GET /api/v1/auth/me")?.let { return ok(userJson(user(exchange, true)!!)) }
        m("GET /api/v1/courses")?.let {
            val user = user(exchange, true)!!
            return ok(courses.map { c ->
                mapOf("video_hash" to c.hash, "title" to c.title, "duration_ms" to c.durationMs,
                    "language" to c.language, "sentence_count" to c.sentences.size,
                    "stream_url" to "$baseUrl${mediaPath(c)}", "enrolled" to (c.hash in user.enrolled),
                    "content_type" to c.contentType, "category_paths" to c.categoryPaths)
            })
        }
        m("POST /api/v1/courses/$hash/enroll")?.let { (h) ->
            val user = user(exchange, true)!!
            user.enrolled += course(h).hash
            return ok(mapOf("enrolled" to true))
        }
        m("GET /api/v1/videos")?.let {
            val ready = courses.mapIndexed { i, c ->
                mapOf("status" to "ready", "video_hash" to c.hash, "title" to c.title,
                    // Every other entry names its stream relative to the base.
                    "stream_url" to if (i % 2 == 0) "$baseUrl${mediaPath(c)}" else mediaPath(c).drop(1),
                    "duration_ms" to c.durationMs, "size_bytes" to c.audio.size, "language" to c.language,
                    "sentence_count" to c.sentences.size, "content_type" to c.contentType,
                    "category_paths" to c.categoryPaths)
            }
            val pending = mapOf("status" to "processing", "video_hash" to sha256("processing".toByteArray()),
                "title" to "Uploading Lesson", "stream_url" to "media/pending.wav", "duration_ms" to null,
                "size_bytes" to 0, "language" to "en", "sentence_count" to 0, "content_type" to "audio/wav",
                "category_paths" to emptyList<String>())
            return ok(mapOf("videos" to ready + pending))
        }
        m("GET /api/v1/videos/$hash/sentences")?.let { (h) ->
            user(exchange, false)
            val c = course(h)
            return ok(mapOf("video_hash" to c.hash, "duration_ms" to c.durationMs, "sentences" to c.sentences.map {
                mapOf("index" to it.index, "start_ms" to it.startMs, "end_ms" to it.endMs,
                    "text" to it.text, "language" to c.language)
            }))
        }
        m("POST /api/v1/videos/$hash/sentences/(\\d+)/assessments")?.let { (h, i) ->
            val user = user(exchange, false)
            val c = course(h)
            val sentence = c.sentences.getOrNull(i.toInt()) ?: throw Fail(404, "Sentence not found")
            val audio = StubMedia.multipart(exchange.requestHeaders.getFirst("Content-Type"), raw)
                .firstOrNull { it.name == "audio" } ?: throw Fail(400, "audio file part is required")
            val result = StubAi.assess(sentence.text, sentence.endMs - sentence.startMs, audio.bytes)
            user?.results?.add(0, linkedMapOf("attempt_id" to "a" + randomId(8), "video_hash" to c.hash,
                "course_title" to c.title, "sentence_index" to sentence.index, "sentence_text" to sentence.text,
                "overall_score" to result["overall_score"], "passed" to result["passed"],
                "created_at" to now()))
            return ok(result)
        }
        m("(GET|POST) /api/v1/videos/$hash/subtitle-translation")?.let { (verb, h) ->
            val jobKey = (bearer(exchange) ?: "") + "/" + h.lowercase()
            user(exchange, false)
            val c = course(h)
            if (verb == "POST" && jobKey !in translationJobs) translationJobs[jobKey] = 0
            // Each report of a started job reveals about half the sentences more.
            val reports = translationJobs[jobKey]?.plus(1)?.also { translationJobs[jobKey] = it } ?: 0
            val shown = minOf(c.sentences.size, reports * ((c.sentences.size + 1) / 2))
            return ok(mapOf("video_hash" to c.hash,
                "translations" to c.sentences.take(shown).map {
                    mapOf("index" to it.index, "zh_text" to StubAi.translate(it.text))
                },
                "complete" to (shown == c.sentences.size),
                "status" to when { reports == 0 -> "idle"; shown < c.sentences.size -> "running"; else -> "done" },
                "error" to ""))
        }
        m("POST /api/v1/sentences/explain")?.let {
            user(exchange, false)
            val text = body.str("sentence_text").trim()
            if (text.isEmpty()) throw Fail(400, "sentence_text is required")
            val target = body.str("target_word").takeIf(String::isNotBlank)
            val versionKey = "$text\n$target"
            val version = if (body.optBoolean("force") || versionKey !in explainVersions) {
                (explainVersions[versionKey] ?: 0) + 1
            } else explainVersions.getValue(versionKey)
            explainVersions[versionKey] = version
            return ok(mapOf("explanation" to StubAi.explain(text, target, version)))
        }
        m("GET /api/v1/me/results")?.let { return ok(user(exchange, true)!!.results) }
        m("DELETE /api/v1/me/results/([^/]+)")?.let { (id) ->
            if (!user(exchange, true)!!.results.removeIf { it["attempt_id"] == id }) throw Fail(404, "Result not found")
            return ok(mapOf("deleted" to id))
        }
        m("POST /api/v1/dub-shares")?.let { return createShare(user(exchange, true, "Login required")!!, exchange, raw) }
        m("GET /api/v1/me/dub-shares")?.let {
            val user = user(exchange, true)!!
            return ok(shares.values.filter { it.owner === user }.reversed().map { s ->
                mapOf("share_id" to s.id, "video_hash" to s.course.hash, "course_title" to s.course.title,
                    "title" to s.title, "segment_count" to s.segments.size,
                    "average_score" to s.scored.ifEmpty { listOf(0.0) }.average(),
                    "created_at" to s.createdAt)
            })
        }
        m("DELETE /api/v1/me/dub-shares/([^/]+)")?.let { (id) ->
            val user = user(exchange, true)!!
            if (shares[id]?.owner !== user) throw Fail(404, "Share not found")
            shares.remove(id)
            return ok(mapOf("deleted" to id))
        }
        m("GET /api/v1/dub-shares/([^/]+)")?.let { (id) ->
            val s = shares[id] ?: throw Fail(404, "Share not found")
            return ok(mapOf("share_id" to s.id, "video_hash" to s.course.hash, "title" to s.title,
                "segments" to s.segments))
        }
        m("GET /dub-shares/([^/]+)")?.let { (id) ->
            val s = shares[id] ?: throw Fail(404, "Share not found")
            val items = s.segments.joinToString("") {
                "<li>第 ${(it["index"] as Int) + 1} 句 · ${it["overall_score"]} 分<br>" +
                    "<audio controls src=\"${it["audio_url"]}\"></audio></li>"
            }
            return Reply(200, ("<!doctype html><html><head><meta charset=\"utf-8\"><title>${html(s.title)}</title>" +
                "</head><body><h1>${html(s.title)}</h1><p>${html(s.course.title)}</p><ol>$items</ol></body></html>")
                .toByteArray(), "text/html; charset=utf-8")
        }
        m("GET /api/v1/me/sentence-favorites")?.let { return ok(user(exchange, true)!!.favorites.values.toList()) }
        m("PUT /api/v1/me/sentence-favorites")?.let {
            val user = user(exchange, true)!!
            val h = body.str("video_hash").lowercase()
            val index = body.optInt("sentence_index", -1)
            if (!Regex(hash).matches(h) || index < 0) throw Fail(400, "video_hash and sentence_index are required")
            val created = user.favorites["$h/$index"]?.get("created_at") ?: now()
            user.favorites["$h/$index"] = linkedMapOf("video_hash" to h, "sentence_index" to index,
                "course_title" to body.str("course_title"), "text" to body.str("text"),
                "zh_text" to body.str("zh_text"), "created_at" to created)
            return ok(user.favorites.getValue("$h/$index"))
        }
        m("DELETE /api/v1/me/sentence-favorites/$hash/(\\d+)")?.let { (h, i) ->
            user(exchange, true)!!.favorites.remove("${h.lowercase()}/$i") ?: throw Fail(404, "Favorite not found")
            return ok(mapOf("deleted" to true))
        }
        m("GET /api/v1/me/vocabulary")?.let { return ok(user(exchange, true)!!.vocabulary.values.toList()) }
        m("POST /api/v1/me/vocabulary")?.let {
            val user = user(exchange, true)!!
            val word = body.str("word").trim()
            if (word.isEmpty()) throw Fail(400, "word is required")
            val id = wordId(word)
            val old = user.vocabulary[id]
            val entry = linkedMapOf<String, Any?>("id" to id, "word_key" to Words.key(word), "word" to word,
                "reference" to body.str("reference"), "course_title" to body.str("course_title"),
                "sentence_index" to (body.optInt("sentence_index", -1)),
                // A blank explanation keeps the one the word already has.
                "explanation" to body.str("explanation").ifBlank { old?.get("explanation") as? String ?: "" },
                "created_at" to (old?.get("created_at") ?: now()), "updated_at" to now())
            user.vocabulary[id] = entry
            return ok(entry)
        }
        m("POST /api/v1/me/vocabulary/([^/]+)/explanation")?.let { (id) ->
            val entry = user(exchange, true)!!.vocabulary[id] ?: throw Fail(404, "Word not found")
            entry["explanation"] = body.str("explanation")
            entry["updated_at"] = now()
            return ok(entry)
        }
        m("DELETE /api/v1/me/vocabulary/([^/]+)")?.let { (id) ->
            user(exchange, true)!!.vocabulary.remove(id) ?: throw Fail(404, "Word not found")
            return ok(mapOf("deleted" to id))
        }
        throw Fail(404, "Not Found")
    }

    private fun register(body: JSONObject): Reply {
        val username = body.str("username").trim()
        val password = body.str("password")
        val phone = body.str("phone").trim()
        if (username.length < 3) throw Fail(400, "用户名至少 3 个字符")
        if (password.length < 8) throw Fail(400, "密码至少 8 位")
        if (!PHONE.matches(phone)) throw Fail(400, "请输入有效的 11 位手机号")
        if (username in users) throw Fail(409, "用户名已存在")
        val user = User("u${nextId++}", username, password, body.str("nickname").trim().ifEmpty { username })
        user.phone = phone
        users[username] = user
        return ok(session(user))
    }

    private fun ssoStart(): Reply {
        val browser = randomId(16)
        val ticket = randomId(16)
        tickets[ticket] = Ticket(browser, Instant.now().plusSeconds(300))
        return Reply(302, ByteArray(0), "text/plain", mapOf(
            "Location" to "$baseUrl/login?sso_ticket=$ticket",
            "Set-Cookie" to "$SSO_COOKIE=$browser; Path=/api/v1/auth/sso/session; Secure; HttpOnly; SameSite=Lax",
        ))
    }

    /** [username]'s account, or (null) a fresh SSO account without a phone; true when fresh. */
    private fun ssoUser(username: String?): Pair<User, Boolean> {
        username?.let { return (users[it] ?: throw Fail(401, "unknown_account")) to false }
        val n = nextId++
        return User("u$n", "sso_$n", randomId(12), "第一课堂用户$n").also { users[it.username] = it } to true
    }

    private fun ssoReply(user: User, isNew: Boolean) =
        ok(session(user) + mapOf("phone_bound" to (user.phone != null), "is_new_user" to isNew))

    private fun createShare(user: User, exchange: HttpExchange, raw: ByteArray): Reply {
        val parts = StubMedia.multipart(exchange.requestHeaders.getFirst("Content-Type"), raw)
        fun text(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.text
            ?: throw Fail(400, "$name is required")
        val course = course(text("video_hash"))
        val segmentList = JSONArray(text("segments"))
        val indexes = (0 until segmentList.length()).map { segmentList.getJSONObject(it).getInt("sentence_index") }
        if (indexes.isEmpty()) throw Fail(400, "segments must not be empty")
        val scoreList = JSONArray(text("scores"))
        val scores = (0 until scoreList.length()).map { scoreList.getJSONObject(it) }.associateBy { it.getInt("sentence_index") }
        val audio = indexes.associateWith { i ->
            if (i !in course.sentences.indices) throw Fail(400, "sentence $i is not in this course")
            parts.firstOrNull { it.name == "audio_$i" }?.bytes?.takeIf { it.isNotEmpty() }
                ?: throw Fail(400, "audio_$i is required")
        }
        val id = "s" + randomId(8)
        val segments = indexes.map { i ->
            val score = scores[i] ?: JSONObject()
            linkedMapOf("index" to i, "overall_score" to score.optDouble("overall_score", 0.0),
                "recognized_text" to score.str("recognized_text"),
                "score_details" to score.keys().asSequence().filter { k -> score.opt(k) is Number && k != "sentence_index" && k != "overall_score" }
                    .associateWith { score.get(it) },
                "audio_url" to "$baseUrl/media/dub-shares/$id/$i.m4a")
        }
        val scored = indexes.mapNotNull { scores[it]?.optDouble("overall_score")?.takeUnless(Double::isNaN) }
        shares[id] = Share(id, user, course, text("title"), segments, audio, now(), scored)
        return ok(mapOf("share_id" to id))
    }

    /** Media: course audio at /media/<hash>.wav and share clips, with Range; downloads. */
    private fun serveFile(exchange: HttpExchange, path: String): Reply {
        val (bytes, type) = synchronized(lock) {
            Regex("/media/([0-9a-f]{64})\\.wav").matchEntire(path)?.let { m ->
                courses.firstOrNull { it.hash == m.groupValues[1] }?.let { it.audio to "audio/wav" }
            } ?: Regex("/media/dub-shares/([^/]+)/(\\d+)\\.m4a").matchEntire(path)?.let { m ->
                shares[m.groupValues[1]]?.audio?.get(m.groupValues[2].toInt())?.let { it to "audio/mp4" }
            } ?: Regex("/downloads/oraltrainer-([^/]+)\\.apk").matchEntire(path)?.let { m ->
                "OralTrainer ${m.groupValues[1]} (stand-in package)\n".toByteArray() to
                    "application/vnd.android.package-archive"
            }
        } ?: return json(404, mapOf("detail" to "Not Found"))
        if (exchange.requestMethod != "GET") throw Fail(405, "Method Not Allowed")
        val size = bytes.size.toLong()
        val range = exchange.requestHeaders.getFirst("Range")
            ?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return Reply(200, bytes, type, mapOf("Accept-Ranges" to "bytes"))
        val (first, last) = range.destructured
        val start = if (first.isEmpty()) maxOf(0L, size - (last.toLongOrNull() ?: 0L)) else first.toLong()
        val end = if (first.isEmpty() || last.isEmpty()) size - 1 else minOf(last.toLong(), size - 1)
        if (start >= size || start > end) {
            return Reply(416, ByteArray(0), type, mapOf("Content-Range" to "bytes */$size", "Accept-Ranges" to "bytes"))
        }
        return Reply(206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), type,
            mapOf("Content-Range" to "bytes $start-$end/$size", "Accept-Ranges" to "bytes"))
    }

    private fun mediaPath(c: Course) = "/media/${c.hash}.wav"

    private fun course(h: String) = courses.firstOrNull { it.hash == h.lowercase() } ?: throw Fail(404, "Video not found")

    private fun bearer(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Authorization")
        ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()?.takeIf(String::isNotEmpty)

    /** The token's user; a token it does not know gets 401, and so does none when [required]. */
    private fun user(exchange: HttpExchange, required: Boolean, detail: String = "Session expired"): User? {
        val token = bearer(exchange) ?: if (required) throw Fail(401, detail) else return null
        return tokens[token] ?: throw Fail(401, detail)
    }

    private fun session(user: User): Map<String, Any?> {
        val token = randomId(24)
        tokens[token] = user
        return mapOf("token" to token, "user" to userJson(user))
    }

    private fun userJson(user: User) = mapOf("id" to user.id, "username" to user.username, "nickname" to user.nickname)

    private fun randomId(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private val PHONE = Regex("^1[3-9]\\d{9}$")
        private const val SSO_COOKIE = "mynatalk_sso_browser"

        @Volatile private var shared: BackendStub? = null

        /** The one stand-in of this JVM, started on first use. */
        @JvmStatic
        fun shared(): BackendStub = shared ?: synchronized(this) { shared ?: start().also { shared = it } }

        /**
         * A new stand-in. Its key store is the system property stub.keystore, else the server.p12
         * beside the trust store the JVM was given, else <user.dir>/target/stub-tls/server.p12.
         */
        @JvmStatic
        fun start(): BackendStub = BackendStub(File(
            System.getProperty("stub.keystore")
                ?: System.getProperty("javax.net.ssl.trustStore")?.let { File(it).resolveSibling("server.p12") }
                    ?.takeIf(File::isFile)?.path
                ?: "${System.getProperty("user.dir")}/target/stub-tls/server.p12"
        ))

        /** The app's vocabulary id: "w" + the first 31 hex digits of SHA-256 of the normalised word. */
        fun wordId(word: String) = "w" + sha256(Words.key(word).toByteArray(Charsets.UTF_8)).take(31)

        internal fun sha256(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun now() = Instant.now().toString()

        private fun ok(value: Any?) = json(200, value)

        private fun json(status: Int, value: Any?) =
            Reply(status, JSONObject.wrap(value).toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

        private fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

        private fun JSONObject.str(key: String) = if (isNull(key)) "" else optString(key)
    }
}

/** Starts the stand-in alone, prints its base URL and serves until the process is stopped. */
fun main() {
    val stub = BackendStub.shared()
    println("Backend stand-in: ${stub.baseUrl}")
    Thread.currentThread().join()
}
