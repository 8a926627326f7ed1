/*
 * Fetches subtitle translations for a video by polling a REST endpoint on a background thread and
 * reporting to a callback on the main thread. translate hands loadBlocking to a cached thread
 * pool. loadBlocking alternates GET status checks with POST submissions through requestBlocking
 * until the result covers the wanted indexes or a fifteen-minute deadline passes. Each parsed
 * response is posted as progress before the final result or error. release shuts the pool down,
 * after which translate can no longer submit work.
 */
package cn.solvelor.oraltrainer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import cn.solvelor.oraltrainer.sdk.OralTrainerSdkConfig
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

internal class SubtitleTranslationApi(
    context: Context,
    private val baseUrl: String,
    private val sdkConfig: OralTrainerSdkConfig,
    private val tokenProvider: () -> String
) {
    private val appContext = context.applicationContext
    /**
     * Every callback call is posted through this handler, so the caller's callback runs on the
     * main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newCachedThreadPool()

    fun translate(
        videoHash: String,
        expectedIndexes: Collection<Int> = emptyList(),
        callback: SubtitleTranslationCallback
    ): CancellableTranslationRequest {
        // Progress, success and error are each posted only if the worker thread is not interrupted
        // at that moment; an InterruptedException, which an interrupted sleep throws with the flag
        // cleared, posts no error either.
        val task = executor.submit {
            try {
                val result = loadBlocking(videoHash, expectedIndexes) { partial ->
                    if (!Thread.currentThread().isInterrupted) {
                        mainHandler.post { callback.onProgress(partial) }
                    }
                }
                if (!Thread.currentThread().isInterrupted) {
                    mainHandler.post { callback.onSuccess(result) }
                }
            } catch (error: Throwable) {
                if (error !is InterruptedException && !Thread.currentThread().isInterrupted) {
                    mainHandler.post { callback.onError(error) }
                }
            }
        }
        return CancellableTranslationRequest(task)
    }

    fun release() {
        // shutdownNow interrupts running tasks, so loadBlocking throws at its next interruption
        // check or sleep.
        executor.shutdownNow()
    }

    private fun loadBlocking(
        videoHash: String,
        expectedIndexes: Collection<Int>,
        onProgress: (SubtitleTranslationResult) -> Unit
    ): SubtitleTranslationResult {
        // An empty set means completion comes from the server's complete flag instead of index
        // coverage.
        val expected = expectedIndexes.toSet()
        val deadline = SystemClock.elapsedRealtime() + TRANSLATION_DEADLINE_MS
        // Starts true, so the first pass POSTs a job unless the first GET already shows a complete
        // result.
        var shouldSubmit = true
        // stalled counts polls with no growth in translation count; for example, counts 5, 5, 5
        // give stalled 0, 1, 2.
        var bestCount = -1
        var stalled = 0
        var lastError: Throwable? = null
        while (SystemClock.elapsedRealtime() < deadline) {
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException("Subtitle translation cancelled")
            }

            // A failed GET is kept in lastError and forces a resubmit, but the loop does not end.
            val status = runCatching { requestBlocking(videoHash, "GET", 15000) }.getOrElse { error ->
                lastError = error
                null
            }
            if (status != null) {
                onProgress(status)
                if (status.isComplete(expected)) return status
                if (status.translations.size > bestCount) {
                    bestCount = status.translations.size
                    stalled = 0
                } else {
                    stalled++
                }
                // Re-submit when the job is no longer running and progress has stalled
                if (status.status != "running" && stalled >= 2) shouldSubmit = true
            } else {
                shouldSubmit = true
            }

            if (shouldSubmit) {
                shouldSubmit = false
                val submitted = runCatching { requestBlocking(videoHash, "POST", 30000) }.getOrElse { error ->
                    lastError = error
                    // POST failures other than read timeouts add to stalled.
                    if (error !is SocketTimeoutException) stalled++
                    null
                }
                if (submitted != null) {
                    onProgress(submitted)
                    if (submitted.isComplete(expected)) return submitted
                    if (submitted.status == "error") {
                        // The server's error text is kept and thrown only if the deadline passes
                        // first, while polling continues.
                        lastError = IOException(submitted.error.ifBlank { "Subtitle translation failed" })
                    }
                }
            }

            // With a 1500 ms interval and a 15-minute deadline, the loop runs at most about 600
            // times, and fewer when requests are slow.
            Thread.sleep(POLL_INTERVAL_MS)
        }

        // The last recorded failure is thrown in place of the generic timeout message.
        throw lastError ?: IOException("Subtitle translation timed out")
    }

    private fun SubtitleTranslationResult.isComplete(expected: Set<Int>): Boolean =
        if (expected.isNotEmpty()) expected.all(translations::containsKey) else complete

    private fun requestBlocking(videoHash: String, method: String, readTimeoutMs: Int): SubtitleTranslationResult {
        val endpoint = baseUrl.trimEnd('/') + "/api/v1/videos/$videoHash/subtitle-translation"
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = readTimeoutMs
            connection.doOutput = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "OralTrainerSample/0.1.5 (Android)")
            val rawToken = tokenProvider()
            // A blank token sends no Authorization header, but the raw value still goes to
            // notifyIfSessionExpired.
            val token = rawToken.takeIf { it.isNotBlank() }
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")

            val code = connection.responseCode
            // Error responses read errorStream so the server message reaches the exception, and a
            // null stream gives an empty body.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            if (code !in 200..299) {
                sdkConfig.notifyIfSessionExpired(code, rawToken)
                throw IOException("Subtitle translation API returned HTTP $code: $body")
            }

            val json = JSONObject(body)
            val values = json.getJSONArray("translations")
            val translations = buildMap<Int, String> {
                for (index in 0 until values.length()) {
                    val item = values.getJSONObject(index)
                    // Blank texts are dropped, so an index appears only once it has text.
                    item.optString("zh_text").takeIf(String::isNotBlank)?.let { put(item.getInt("index"), it) }
                }
            }
            return SubtitleTranslationResult(
                videoHash = json.getString("video_hash"),
                translations = translations,
                complete = json.optBoolean("complete", false),
                status = json.optString("status"),
                error = json.optString("error")
            )
        } finally {
            // Disconnecting in finally releases the connection on both success and exceptions.
            connection.disconnect()
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 1500L
        const val TRANSLATION_DEADLINE_MS = 15 * 60_000L
    }
}
