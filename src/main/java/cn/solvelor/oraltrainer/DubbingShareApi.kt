/*
 * Uploads recorded sentence clips and their assessment scores as one multipart POST, then turns
 * the server's reply into a share page address. upload writes the text fields and then one audio
 * part per clip through DubbingShareMultipart, and reads share_id from the JSON reply to build the
 * page with pageUrl. Non-2xx replies are first reported to the SDK config and then turned into
 * messages by friendlyShareError. A StrictMode policy that detects everything but only logs is
 * installed for the call, and the previous policy is restored in finally.
 */
package cn.solvelor.oraltrainer

import android.os.StrictMode
import cn.solvelor.oraltrainer.sdk.ImitationAssessmentResult
import cn.solvelor.oraltrainer.sdk.OralTrainerSdkConfig
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

internal class DubbingShareApi(
    private val sdkConfig: OralTrainerSdkConfig,
) {
    fun upload(
        baseUrl: String,
        token: String,
        videoHash: String,
        videoTitle: String,
        segments: Map<Int, File>,
        scores: Map<Int, ImitationAssessmentResult>,
    ): String {
        // A blank token fails before the thread policy changes or any connection opens.
        require(token.isNotBlank()) { "Login required." }
        val previousPolicy = StrictMode.getThreadPolicy()
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build(),
        )
        val boundary = "oral-trainer-${System.currentTimeMillis()}"
        var connection: HttpURLConnection? = null
        try {
            // The path begins with a slash, so it replaces any path in baseUrl and keeps only the
            // scheme, host and port; pageUrl, by contrast, appends to the full baseUrl.
            connection = (URL(URL(baseUrl), "/api/v1/dub-shares").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                // Connecting may take up to 15 s, and each read of the reply up to 120 s.
                connectTimeout = 15_000
                readTimeout = 120_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
            BufferedOutputStream(connection.outputStream).use { output ->
                DubbingShareMultipart(output, boundary).run {
                    text("video_hash", videoHash.lowercase(Locale.US))
                    text("title", videoTitle.ifBlank { "我的口语配音" })
                    // Indices are sorted once, so the segments, scores and audio parts all list
                    // sentences in ascending order; for example, keys {3, 1} give
                    // [{"sentence_index":1},{"sentence_index":3}].
                    val sortedIndexes = segments.keys.sorted()
                    text(
                        "segments",
                        sortedIndexes.joinToString(separator = ",", prefix = "[", postfix = "]") { index ->
                            """{"sentence_index":$index}"""
                        },
                    )
                    val scoresJson = JSONArray().also { payload ->
                        sortedIndexes.forEach { index ->
                            val score = scores[index] ?: return@forEach
                            payload.put(
                                JSONObject()
                                    .put("sentence_index", index)
                                    .put("overall_score", score.overallScore)
                                    .apply {
                                        listOf(
                                            "content_score" to score.contentScore,
                                            "fluency_score" to score.fluencyScore,
                                            "duration_score" to score.durationScore,
                                            "pause_score" to score.pauseScore,
                                            "speech_rate_score" to score.speechRateScore,
                                        ).forEach { (key, value) -> if (value != null) put(key, value) }
                                        score.recognizedText?.let { put("recognized_text", it) }
                                    },
                            )
                        }
                    }
                    text("scores", scoresJson.toString())
                    // toSortedMap gives the same ascending order as sortedIndexes, and each
                    // clip's stream is closed once its part has been written.
                    segments.toSortedMap().forEach { (index, file) ->
                        file.inputStream().use { audio(index, it) }
                    }
                    finish()
                }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // The error stream can be null, in which case the body is empty.
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // The session-expiry hook receives the raw status and token before the readable
                // error is thrown.
                sdkConfig.notifyIfSessionExpired(status, token)
                error(friendlyShareError(status, body))
            }
            // A 2xx body that is not JSON or lacks share_id throws here, after the upload itself
            // has succeeded.
            val shareId = JSONObject(body).getString("share_id")
            return pageUrl(baseUrl, shareId)
        } finally {
            connection?.disconnect()
            StrictMode.setThreadPolicy(previousPolicy)
        }
    }

    /**
     * Uses the JSON detail field, falling back to the raw body when that field is blank or absent
     * or the body is not JSON. Status 401 or login-related wording gives the re-login message;
     * otherwise status 500 with detail boom gives HTTP 500: boom, and an empty body gives HTTP
     * 500.
     */
    private fun friendlyShareError(status: Int, body: String): String {
        val detail = runCatching { JSONObject(body).optString("detail") }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: body
        val unauthenticated = status == 401 ||
            detail.contains("Login required", ignoreCase = true) ||
            detail.contains("sign in", ignoreCase = true) ||
            detail.contains("Session expired", ignoreCase = true)
        return when {
            unauthenticated -> "还未登录或登录已过期，请重新登录后再分享"
            detail.isNotBlank() -> "HTTP $status: $detail"
            else -> "HTTP $status"
        }
    }

    companion object {
        /**
         * Trailing slashes are trimmed so a base ending in / does not produce a double slash, and
         * the v=2 query is always appended.
         */
        fun pageUrl(baseUrl: String, shareId: String): String = "${baseUrl.trimEnd('/')}/dub-shares/$shareId?v=2"
    }
}
