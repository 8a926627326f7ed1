/*
 * Uploads a recorded imitation attempt to a remote assessment API and turns the JSON reply into an
 * ImitationAssessmentResult. assess hands the work to a cached thread pool. There, assessBlocking
 * builds the endpoint URL, streams a multipart body through writeFormField and writeFilePart, and
 * passes the reply to parseResponse. The result or error is posted back on the main looper. The
 * returned handle cancels by interrupting the worker thread, which the upload loop checks, and
 * release stops the pool so later submissions are rejected.
 */
package cn.solvelor.oraltrainer.sdk

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance owns its own cached thread pool, which release shuts down.
 */
class RemoteImitationQualityAssessor(
    context: Context,
    private val config: OralTrainerSdkConfig
) : ImitationQualityAssessor {
    private val appContext = context.applicationContext
    private val contentResolver = appContext.contentResolver
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Trailing slashes are trimmed and the URL is parsed once, so init can fail construction with
     * IllegalArgumentException when the scheme is not http or https or the host is missing.
     */
    private val baseUri = Uri.parse(config.sentenceBoundaryApiBaseUrl.trimEnd('/'))

    init {
        require(baseUri.scheme == "https" || baseUri.scheme == "http") {
            "sentenceBoundaryApiBaseUrl must use http or https."
        }
        require(!baseUri.host.isNullOrBlank()) {
            "sentenceBoundaryApiBaseUrl must include a host."
        }
    }

    override fun assess(
        request: ImitationAssessmentRequest,
        callback: ImitationAssessmentCallback
    ): CancellableAssessment {
        // A cached pool creates threads as needed, so concurrent assessments do not wait for each
        // other.
        val future = executor.submit {
            try {
                val result = assessBlocking(request)
                // Once future.cancel(true) interrupts this thread, neither callback is posted, so
                // a cancelled assessment reports nothing. Catching Throwable sends any other
                // failure, including JSON and validation errors, to onError.
                if (!Thread.currentThread().isInterrupted) {
                    mainHandler.post { callback.onResult(result) }
                }
            } catch (error: Throwable) {
                if (!Thread.currentThread().isInterrupted) {
                    mainHandler.post { callback.onError(error) }
                }
            }
        }
        // Cancelling interrupts a running worker, and a task that has not started yet never runs.
        return CancellableAssessment {
            future.cancel(true)
        }
    }

    fun release() {
        executor.shutdownNow()
    }

    private fun assessBlocking(request: ImitationAssessmentRequest): ImitationAssessmentResult {
        // metadata video_hash wins over mediaId. The chosen value must be exactly 64 hex
        // characters, or require throws and onError receives the IllegalArgumentException.
        val mediaHash = request.metadata["video_hash"] ?: request.mediaId
        require(SHA256_PATTERN.matches(mediaHash)) {
            "ImitationAssessmentRequest.mediaId or metadata[video_hash] must be a SHA-256 hash."
        }
        // HttpFallback supplies the effective base URL. For sentence index 3 the request goes to
        // base/api/v1/videos/<lowercased hash>/sentences/3/assessments.
        return HttpFallback.forConfig(config).execute(config.sentenceBoundaryApiBaseUrl) { effectiveBaseUrl ->
            val url = Uri.parse(effectiveBaseUrl)
                .buildUpon()
                .appendPath("api").appendPath("v1")
                .appendPath("videos").appendPath(mediaHash.lowercase())
                .appendPath("sentences")
                .appendPath(request.sentence.index.toString())
                .appendPath("assessments")
                .build()
            val connection = URL(url.toString()).openConnection() as HttpURLConnection
            // A UUID makes the boundary unique to this request; it separates the parts and ends
            // the body in the final --boundary-- line.
            val boundary = "----OralTrainer-${UUID.randomUUID()}"
            try {
                val token = config.userToken
                connection.apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = config.connectTimeoutMs
                    // The read timeout is never below 180 000 ms: a configured 30 000 becomes 180
                    // 000, while 300 000 stays 300 000.
                    readTimeout = maxOf(config.readTimeoutMs, 180_000)
                    // Chunked streaming sends the recording in 64 KiB chunks, so the body is not
                    // buffered to compute a Content-Length.
                    setChunkedStreamingMode(64 * 1024)
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", config.userAgent)
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    // Blank keys and tokens count as absent, so no empty header is sent.
                    config.assessmentApiKey?.takeIf { it.isNotBlank() }?.let {
                        setRequestProperty("X-Client-Key", it)
                    }
                    token?.takeIf { it.isNotBlank() }?.let {
                        setRequestProperty("Authorization", "Bearer $it")
                    }
                    // Opening outputStream starts the request, so all headers above must already
                    // be set. The parts go in order: language field, audio file, closing boundary.
                    BufferedOutputStream(outputStream).use { output ->
                        writeFormField(output, boundary, "language", request.locale ?: request.sentence.language.orEmpty())
                        writeFilePart(output, boundary, request.recordingUri)
                        output.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                    }
                }
                // Reading responseCode waits for the reply. Non-2xx bodies come from errorStream;
                // when it is null the body is empty.
                val responseCode = connection.responseCode
                val responseStream = if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                val body = responseStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // The status code and the token sent with this request go to
                // notifyIfSessionExpired. The RemoteAssessmentException then thrown carries the
                // status and the body.
                if (responseCode !in 200..299) {
                    config.notifyIfSessionExpired(responseCode, token)
                    throw RemoteAssessmentException(responseCode, body)
                }
                parseResponse(body)
            } finally {
                // This runs on success and on failure, so the connection is released even when
                // parsing throws.
                connection.disconnect()
            }
        }
    }

    /**
     * Writes one text part: the boundary line, the Content-Disposition header, a blank line, the
     * UTF-8 value and a closing CRLF.
     */
    private fun writeFormField(
        output: BufferedOutputStream,
        boundary: String,
        name: String,
        value: String
    ) {
        output.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        output.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray(Charsets.UTF_8))
        output.write(value.toByteArray(Charsets.UTF_8))
        output.write("\r\n".toByteArray(Charsets.UTF_8))
    }

    private fun writeFilePart(
        output: BufferedOutputStream,
        boundary: String,
        uri: Uri
    ) {
        // CR, LF and quotes become underscores so the name cannot break the quoted header. A
        // segment take1.wav stays as it is, and a missing or blank segment becomes recording.wav.
        val fileName = uri.lastPathSegment
            ?.substringAfterLast('/')
            ?.replace("\r", "_")
            ?.replace("\n", "_")
            ?.replace("\"", "_")
            ?.ifBlank { null }
            ?: "recording.wav"
        // The MIME type falls back to audio/wav when the resolver reports none.
        val contentType = contentResolver.getType(uri) ?: "audio/wav"
        output.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        output.write(
            "Content-Disposition: form-data; name=\"audio\"; filename=\"$fileName\"\r\n"
                .toByteArray(Charsets.UTF_8)
        )
        output.write("Content-Type: $contentType\r\n\r\n".toByteArray(Charsets.UTF_8))
        contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(64 * 1024)
            val bufferedInput = BufferedInputStream(input)
            // The interrupted flag is checked before each 64 KiB read, so cancel can stop a long
            // upload. The IOException ends the request, and assess then skips the callback.
            while (true) {
                if (Thread.currentThread().isInterrupted) throw IOException("Assessment request was cancelled.")
                val read = bufferedInput.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
            }
        } ?: throw IOException("Cannot open recording URI: $uri")
        output.write("\r\n".toByteArray(Charsets.UTF_8))
    }

    /**
     * overall_score is required, and getDouble throws JSONException when it is missing or not
     * numeric. Substitution entries that are not objects are skipped, and every details value is
     * stored as a string.
     */
    private fun parseResponse(body: String): ImitationAssessmentResult {
        val json = JSONObject(body)
        val substitutions = buildList {
            val array = json.optJSONArray("substitutions") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(item.optString("expected") to item.optString("actual"))
            }
        }
        val details = buildMap {
            val detailsJson = json.optJSONObject("details")
            if (detailsJson != null) {
                val keys = detailsJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    put(key, detailsJson.optString(key))
                }
            }
        }
        // Optional scores become null when the key is absent, null or NaN. Blank feedback and
        // blank texts become null. passed is null only when the key is absent.
        return ImitationAssessmentResult(
            overallScore = json.getDouble("overall_score").toFloat(),
            pronunciationScore = json.optNullableDouble("pronunciation_score")?.toFloat(),
            fluencyScore = json.optNullableDouble("fluency_score")?.toFloat(),
            completenessScore = json.optNullableDouble("completeness_score")?.toFloat(),
            feedback = json.optString("feedback").ifBlank { null },
            details = details,
            passed = if (json.has("passed")) json.optBoolean("passed") else null,
            contentScore = json.optNullableDouble("content_score")?.toFloat(),
            durationScore = json.optNullableDouble("duration_score")?.toFloat(),
            pauseScore = json.optNullableDouble("pause_score")?.toFloat(),
            speechRateScore = json.optNullableDouble("speech_rate_score")?.toFloat(),
            durationRatio = json.optNullableDouble("duration_ratio")?.toFloat(),
            referenceText = json.optString("reference_text").takeIf { it.isNotBlank() },
            recognizedText = json.optString("recognized_text").takeIf { it.isNotBlank() },
            missingTokens = json.optStringArray("missing_tokens"),
            extraTokens = json.optStringArray("extra_tokens"),
            substitutions = substitutions
        )
    }

    companion object {
        /**
         * Anchored, so the whole string must be 64 hex digits of either case; the URL path uses
         * the lowercase form.
         */
        private val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")
    }
}

/*
 * Extends JSONObject with lookups that return null or an empty list for absent values.
 */
internal fun JSONObject.optNullableDouble(name: String): Double? {
    if (!has(name) || isNull(name)) return null
    // optDouble yields NaN for non-numeric values, which also become null.
    return optDouble(name).takeUnless { it.isNaN() }
}

internal fun JSONObject.optStringArray(name: String): List<String> {
    val array = optJSONArray(name) ?: return emptyList()
    return ArrayList<String>(array.length()).apply {
        for (index in 0 until array.length()) {
            add(array.optString(index))
        }
    }
}
