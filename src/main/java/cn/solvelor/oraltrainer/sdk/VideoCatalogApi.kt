/*
 * Loads the training video catalog over HTTP on a background thread pool and reports the outcome
 * on the main thread. fetch submits a task that runs fetchBlocking. That function lets
 * HttpFallback supply a base URL to fetchBlockingForBaseUrl, which sends the GET and hands the
 * body to parseResponse, where only "ready" entries are kept. release shuts the pool down, so
 * fetch must not be called after it, because a shut-down executor rejects new tasks.
 */
package cn.solvelor.oraltrainer.sdk

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class VideoCatalogApi(
    context: Context,
    private val config: OralTrainerSdkConfig
) {
    /**
     * Every callback is posted through this handler, so callers always receive results on the main
     * looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A cached pool lets overlapping fetches each get a thread, and idle threads are reused.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun fetch(callback: VideoCatalogCallback): CancellableRequest {
        val future = executor.submit(Runnable {
            try {
                val videos = fetchBlocking()
                // If the worker was interrupted by shutdownNow or by an interrupting cancel of the
                // future, the callback is skipped.
                if (!Thread.currentThread().isInterrupted) {
                    mainHandler.post { callback.onSuccess(videos) }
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

    private fun fetchBlocking(): List<TrainingVideoSummary> {
        // The lambda receives the base URL that HttpFallback chose. That same URL is passed on to
        // parsing, so relative stream URLs resolve against the host that answered.
        return HttpFallback.forConfig(config).execute(config.sentenceBoundaryApiBaseUrl) { effectiveBaseUrl ->
            fetchBlockingForBaseUrl(effectiveBaseUrl)
        }
    }

    private fun fetchBlockingForBaseUrl(effectiveBaseUrl: String): List<TrainingVideoSummary> {
        val url = URL(URL(effectiveBaseUrl), "api/v1/videos")
        val connection = (url.openConnection() as HttpURLConnection)

        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = config.connectTimeoutMs
            connection.readTimeout = config.readTimeoutMs
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", config.userAgent)

            // Reading responseCode is what actually sends the request.
            val responseCode = connection.responseCode
            // errorStream can be null, which yields an empty body here rather than a crash.
            val responseText = (if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader()?.use { it.readText() }.orEmpty()

            if (responseCode !in 200..299) {
                throw VideoCatalogApiException(responseCode, responseText)
            }

            parseResponse(responseText, effectiveBaseUrl)
        } finally {
            // The connection is disconnected on success and on failure alike.
            connection.disconnect()
        }
    }

    private fun parseResponse(body: String, effectiveBaseUrl: String): List<TrainingVideoSummary> {
        val root = JSONObject(body)
        val videosJson = root.getJSONArray("videos")
        val scheme = Uri.parse(effectiveBaseUrl).scheme

        val videos = ArrayList<TrainingVideoSummary>(videosJson.length())
        for (index in 0 until videosJson.length()) {
            val item = videosJson.getJSONObject(index)
            val status = item.getString("status")

            // Only return videos ready for training
            if (status == "ready") {
                // Absolute stream_url values stay as they are, and relative ones resolve against
                // the base.
                val resolvedStreamUrl = URL(URL(effectiveBaseUrl), item.getString("stream_url")).toString()
                val streamUrl = if (scheme == "http") {
                    Uri.parse(resolvedStreamUrl).buildUpon().scheme("http").build().toString()
                } else {
                    resolvedStreamUrl
                }

                // A missing required field makes the get* call throw, which fails the whole fetch.
                // isNull is true for both absent keys and JSON null, so those fields become Kotlin
                // null.
                videos.add(
                    TrainingVideoSummary(
                        videoHash = item.getString("video_hash"),
                        title = item.getString("title"),
                        streamUri = Uri.parse(streamUrl),
                        durationMs = item.takeUnless { it.isNull("duration_ms") }
                            ?.getLong("duration_ms"),
                        sizeBytes = item.getLong("size_bytes"),
                        language = item.takeUnless { it.isNull("language") }
                            ?.getString("language"),
                        sentenceCount = item.getInt("sentence_count"),
                        status = status,
                        contentType = item.takeUnless { it.isNull("content_type") }?.optString("content_type"),
                        categoryPaths = parseCategoryPaths(item)
                    )
                )
            }
        }
        // Order matches the server's array, minus the entries that are not ready.
        return videos
    }
}

/*
 * Gathers an item's non-blank category_paths. When none remain, it falls back to the single
 * category_path. Duplicates are dropped, and first-seen order is kept.
 */
fun parseCategoryPaths(item: JSONObject): List<String> {
    val paths = ArrayList<String>()

    val categoryPaths = item.optJSONArray("category_paths")
    if (categoryPaths != null) {
        for (i in 0 until categoryPaths.length()) {
            val path = categoryPaths.optString(i)
            if (path.isNotBlank() && !categoryPaths.isNull(i)) {
                paths.add(path)
            }
        }
    }

    if (paths.isEmpty()) {
        val categoryPath = item.optString("category_path")
            .takeIf { it.isNotBlank() && it != "null" }
        paths.addAll(listOfNotNull(categoryPath))
    }

    return paths.distinct()
}
