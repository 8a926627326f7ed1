/*
 * The rules the SDK's jobs rest on: UserApi's phone check and reply parsing, the sentence
 * boundary call's session-expired report, the TLS fallback, the sentence under a position and
 * the media duration choice.
 */
package cn.solvelor.oraltrainer.sdk

import backendstub.BackendStub
import cn.solvelor.oraltrainer.AppHarness
import java.io.IOException
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {
    private val stub = AppHarness.backend()
    private val config = OralTrainerSdkConfig(sentenceBoundaryApiBaseUrl = stub.baseUrl)
    /**
     * The config has no token; UserApi calls take the token per call instead.
     */
    private val userApi = UserApi(RuntimeEnvironment.getApplication(), config)

    /**
     * Adapts calls that report through an onComplete (Result<T>) -> Unit. The lambda stores the
     * result, waitUntil blocks until it is set, and a failure comes back as a failed Result rather
     * than a throw, so tests can read exceptionOrNull.
     */
    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        call { result = it }
        AppHarness.waitUntil { result != null }
        return result!!
    }

    @Test
    fun registerRejectsABadPhoneWithoutSendingAnything() {
        // The request log size is read before the call and compared after it: the ten-digit phone
        // must be refused before anything is sent.
        val sent = stub.requestLog.size
        val result = await { userApi.register("sdk_user", "password123", null, "1234567890", onComplete = it) }
        assertEquals("请输入有效的 11 位手机号", result.exceptionOrNull()?.message)
        assertEquals(sent, stub.requestLog.size)
    }

    @Test
    fun userApiReadsIdsCategoriesAndNulls() {
        val unique = "${System.nanoTime() % 100_000_000}".padStart(8, '0')
        val session = await { userApi.register("sdk_$unique", "password123", "学员", "137$unique", onComplete = it) }
            .getOrThrow()
        assertTrue(session.user.id.isNotBlank())
        // The token from registration must give back the same user that the register reply
        // carried.
        assertEquals(session.user, await { userApi.currentUser(session.token, it) }.getOrThrow())
        val entry = await { userApi.upsertVocabulary(session.token, "Meeting", "Let us start the meeting.", "Business Meeting", 0, onComplete = it) }
            .getOrThrow()
        // The vocabulary entry's id must equal the id BackendStub.wordId computes for the same
        // word.
        assertEquals(BackendStub.wordId("Meeting"), entry.id)
        val courses = await { userApi.courses(session.token, it) }.getOrThrow()
        // Checks list parsing for the second course, a JSON null content_type read as null for the
        // third, and enrolled as false for a user who enrolled in nothing.
        assertEquals(listOf("英语/商务", "职场"), courses[1].categoryPaths)
        assertNull(courses[2].contentType)
        assertFalse(courses[0].enrolled)
    }

    @Test
    fun ssoExchangeSignsANewAccountInAndRefusesAnUnknownToken() {
        // An access token made with no username stands for a new SSO account without a phone.
        val accessToken = stub.ssoAccessToken()
        val first = await { userApi.ssoExchange(accessToken, it) }.getOrThrow()
        assertTrue(first.isNewUser)
        assertFalse(first.phoneBound)
        assertTrue(await { userApi.ssoExchange("unknown-token", it) }.isFailure)
    }

    @Test
    fun boundaryFetchOnARevokedTokenReportsTheExpiredSession() {
        val token = AppHarness.registerUser().token
        stub.revokeToken(token)
        var expired: String? = null
        var error: Throwable? = null
        // onSessionExpired records the token it is given, and the test requires that to be the
        // revoked one.
        val api = SentenceBoundaryApi(config.copy(userToken = token, onSessionExpired = { expired = it }))
        api.fetch(stub.courses[0].hash, object : SentenceBoundaryApiCallback {
            override fun onSuccess(result: SentenceBoundaryApiResult) = throw AssertionError("no 401")
            override fun onError(error2: Throwable) { error = error2 }
        })
        // The wait is on onError, so the expired-session report must come with an error as well.
        AppHarness.waitUntil { error != null }
        assertEquals(token, expired)
        api.release()
    }

    @Test
    fun httpFallbackRetriesOverHttpOnlyAfterATlsFailureWhenAllowed() {
        // https URLs fail with an IOException whose cause is an SSLHandshakeException; any other
        // URL is returned as is, so the result shows which URL was finally used.
        val tlsFailing = { url: String -> if (url.startsWith("https")) throw IOException(SSLHandshakeException("bad")) else url }
        val allowed = HttpFallback.forConfig(OralTrainerSdkConfig(allowHttpFallback = true))
        // With fallback allowed, the TLS failure leads to a retry on the same address over http.
        assertEquals("http://api.example/v1", allowed.execute("https://api.example/v1", tlsFailing))
        // An IOException with no TLS cause is not retried, and its own message comes through.
        val notTls = runCatching { allowed.execute<String>("https://api.example/v1") { throw IOException("reset") } }
        assertEquals("reset", notTls.exceptionOrNull()?.message)
        // The default config has no allowHttpFallback, so the TLS failure propagates as
        // IOException.
        val refused = runCatching { HttpFallback.forConfig(OralTrainerSdkConfig()).execute("https://api.example/v1", tlsFailing) }
        assertTrue(refused.exceptionOrNull() is IOException)
    }

    @Test
    fun sentenceAtAndMediaDurationRules() {
        val sentences = listOf(SentenceBoundary(0, 0, 1000), SentenceBoundary(1, 2000, 3000))
        // 1500 lies in the gap after sentence 0 (0–1000), so sentence 0 is kept. 9000 is past the
        // end and gives the last sentence, and 100, before the only start at 500, gives the first.
        assertEquals(0, sentences.sentenceAt(1500)?.index)
        assertEquals(1, sentences.sentenceAt(2500)?.index)
        assertEquals(1, sentences.sentenceAt(9000)?.index)
        assertEquals(0, listOf(SentenceBoundary(0, 500, 900)).sentenceAt(100)?.index)
        // Unclipped, the second value 5000 wins over 4000. Clipped, the given 4000 is used.
        // Clipped with null falls back to the last sentence end of 3000. With nothing known, the
        // result is -1.
        assertEquals(5000L, resolveMediaDurationMs(4000L, 5000L, isClipped = false, sentences))
        assertEquals(4000L, resolveMediaDurationMs(4000L, 1000L, isClipped = true, sentences))
        assertEquals(3000L, resolveMediaDurationMs(null, 1000L, isClipped = true, sentences))
        assertEquals(-1L, resolveMediaDurationMs(null, -1L, isClipped = false, emptyList()))
    }
}
