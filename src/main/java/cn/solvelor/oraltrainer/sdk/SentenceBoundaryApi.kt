/*
 * Loads the sentence boundaries of one video over HTTP on a background thread pool and reports the
 * outcome on the main thread, in the manner of VideoCatalogApi. The request carries the user token
 * from the config as a Bearer header, and an HTTP 401 on that token is reported through
 * notifyIfSessionExpired. release shuts the pool down, so fetch must not be called after it.
 */
package cn.solvelor.oraltrainer.sdk

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class SentenceBoundaryApi(
    private val config: OralTrainerSdkConfig
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun fetch(videoHash: String, callback: SentenceBoundaryApiCallback): CancellableRequest {
        val future = executor.submit(Runnable {
            try {
                val result = fetchBlocking(videoHash)
                // A cancelled request (interrupted worker) reports nothing.
                if (!Thread.currentThread().isInterrupted) {
                    mainHandler.post { callback.onSuccess(result) }
                }
            } catch (error: Throwable) {
                if (!Thread.currentThread().isInterrupted) {
                    mainHandler.post { callback.onError(error) }
                }
            }
        })
        return CancellableRequest(future)
    }

    fun release() {
        executor.shutdownNow()
    }

    private fun fetchBlocking(videoHash: String): SentenceBoundaryApiResult {
        return HttpFallback.forConfig(config).execute(config.sentenceBoundaryApiBaseUrl) { effectiveBaseUrl ->
            fetchBlockingForBaseUrl(effectiveBaseUrl, videoHash)
        }
    }

    private fun fetchBlockingForBaseUrl(effectiveBaseUrl: String, videoHash: String): SentenceBoundaryApiResult {
        val url = URL(URL(effectiveBaseUrl), "api/v1/videos/$videoHash/sentences")
        val connection = (url.openConnection() as HttpURLConnection)
        return try {
            val token = config.userToken
            connection.requestMethod = "GET"
            connection.connectTimeout = config.connectTimeoutMs
            connection.readTimeout = config.readTimeoutMs
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", config.userAgent)
            token?.takeIf { it.isNotBlank() }?.let {
                connection.setRequestProperty("Authorization", "Bearer $it")
            }

            val responseCode = connection.responseCode
            val responseText = (if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader()?.use { it.readText() }.orEmpty()

            if (responseCode !in 200..299) {
                config.notifyIfSessionExpired(responseCode, token)
                throw IOException("Sentence boundary API returned HTTP $responseCode: ${responseText.take(300)}")
            }

            parseResponse(responseText)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Sentences keep the server's order; absent or null optional texts become Kotlin null.
     */
    private fun parseResponse(body: String): SentenceBoundaryApiResult {
        val root = JSONObject(body)
        val sentencesJson = root.getJSONArray("sentences")
        val sentences = List(sentencesJson.length()) { position ->
            val item = sentencesJson.getJSONObject(position)
            SentenceBoundary(
                index = item.getInt("index"),
                startMs = item.getLong("start_ms"),
                endMs = item.getLong("end_ms"),
                text = item.optNullableString("text"),
                zhText = item.optNullableString("zh_text"),
                language = item.optNullableString("language"),
            )
        }
        return SentenceBoundaryApiResult(
            videoHash = root.getString("video_hash"),
            sentences = sentences,
            durationMs = root.takeUnless { it.isNull("duration_ms") }?.getLong("duration_ms"),
        )
    }

    private fun JSONObject.optNullableString(name: String): String? =
        if (isNull(name)) null else getString(name)
}
