/*
 * Sends one sentence to a remote explain endpoint and delivers the explanation text to a callback
 * on the main thread. explain submits requestBlocking to a cached thread pool and returns a
 * CancellableExplanationRequest that wraps the Future. requestBlocking builds a JSON body, POSTs
 * it with an optional bearer token and parses the explanation field. Both results and failures are
 * posted through the main-looper Handler, and release shuts the pool down, after which explain can
 * no longer submit work.
 */
package cn.solvelor.oraltrainer

import android.content.Context
import android.os.Handler
import android.os.Looper
import cn.solvelor.oraltrainer.sdk.OralTrainerSdkConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class SentenceExplanationApi(
    context: Context,
    private val baseUrl: String,
    private val sdkConfig: OralTrainerSdkConfig,
    private val tokenProvider: () -> String
) {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A cached pool starts a new thread whenever none is idle, so concurrent explain calls run in
     * parallel instead of queueing.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun explain(
        sentenceText: String,
        courseTitle: String,
        sentenceIndex: Int?,
        language: String?,
        callback: SentenceExplanationCallback,
        targetWord: String? = null,
        videoHash: String? = null,
        force: Boolean = false,
        startMs: Long? = null,
        endMs: Long? = null
    ): CancellableExplanationRequest {
        val future = executor.submit {
            try {
                val result = requestBlocking(
                    sentenceText,
                    courseTitle,
                    sentenceIndex,
                    language,
                    targetWord,
                    videoHash,
                    force,
                    startMs,
                    endMs
                )
                // Skipped when the worker has been interrupted, as shutdownNow in release does, so
                // no callback runs after release; otherwise the result arrives on the main thread.
                if (!Thread.currentThread().isInterrupted) mainHandler.post { callback.onSuccess(result) }
            } catch (error: Throwable) {
                // Catching every Throwable means network, HTTP-status and JSON parsing failures
                // all reach onError.
                if (!Thread.currentThread().isInterrupted) mainHandler.post { callback.onError(error) }
            }
        }
        return CancellableExplanationRequest(future)
    }

    fun release() {
        executor.shutdownNow()
    }

    private fun requestBlocking(
        sentenceText: String,
        courseTitle: String,
        sentenceIndex: Int?,
        language: String?,
        targetWord: String?,
        videoHash: String?,
        force: Boolean,
        startMs: Long?,
        endMs: Long?
    ): SentenceExplanationResult {
        // Trailing slashes are stripped, so a base URL ending in one or more slashes still yields
        // a single slash before the path.
        val url = "${baseUrl.trimEnd('/')}/api/v1/sentences/explain"
        val body = JSONObject().apply {
            put("sentence_text", sentenceText)
            // Null optional fields are left out. language and target_word are also dropped when
            // blank, while video_hash is sent as given and force is always sent.
            if (sentenceIndex != null) put("sentence_index", sentenceIndex)
            language?.takeIf { it.isNotBlank() }?.let { put("language", it) }
            targetWord?.takeIf { it.isNotBlank() }?.let { put("target_word", it) }
            videoHash?.let { put("video_hash", it) }
            put("force", force)
            startMs?.let { put("start_ms", it) }
            endMs?.let { put("end_ms", it) }
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("User-Agent", "OralTrainerSample/0.1.5 (Android)")
            // The raw token is kept even when blank, for the session-expiry check below; the
            // header is added only for a non-blank token.
            val rawToken = tokenProvider()
            val token = rawToken.takeIf { it.isNotBlank() }
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // Non-2xx bodies come from errorStream, which may be null, and in that case the text
            // becomes empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                sdkConfig.notifyIfSessionExpired(status, rawToken)
                throw IOException("AI explain API returned HTTP $status: $text")
            }
            // A body without an explanation string makes getString throw, and that error reaches
            // onError through explain.
            return SentenceExplanationResult(
                explanation = JSONObject(text).getString("explanation")
            )
        } finally {
            // Runs on success and on every thrown error, so each request releases its connection.
            connection.disconnect()
        }
    }
}
