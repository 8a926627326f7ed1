/*
 * Keeps each video's dubbing history in app-private storage. Each normalized video hash gets a
 * directory under the files dir holding one audio file per sentence, an optional merged recording
 * and a JSON map of assessment results keyed by sentence index. loadSnapshot reads that directory
 * back into a Snapshot; saveSegment, saveMerged, saveScores and downloadSegmentAudio write into
 * it, and clear deletes it. Every public entry point first passes the hash through normalize, so a
 * hash that PlaybackFormat.isVideoHash rejects never becomes a path. saveSegment deletes the
 * merged file, so a merged recording made before that segment no longer shows up in a snapshot.
 */
package cn.solvelor.oraltrainer

import android.content.Context
import cn.solvelor.oraltrainer.sdk.ImitationAssessmentResult
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class DubbingHistoryStore(context: Context) {
    /**
     * The directory is not created here; videoDir creates it with mkdirs on first use.
     */
    private val rootDir = File(context.applicationContext.filesDir, "dubbing-history")

    fun loadSnapshot(videoHash: String): Snapshot {
        val normalized = normalize(videoHash) ?: return Snapshot()
        // videoDir runs mkdirs, so loading a hash that has no history still leaves an empty
        // directory behind.
        val dir = videoDir(normalized)
        if (!dir.isDirectory) return Snapshot()
        // Only non-empty files whose whole name matches segment-N.m4a are kept, keyed by N:
        // "segment-3.m4a" maps to 3, while a leftover "segment-3.m4a.part" fails matchEntire and
        // is skipped.
        val segments = dir.listFiles()?.mapNotNull { file ->
            val match = SEGMENT_PATTERN.matchEntire(file.name) ?: return@mapNotNull null
            if (!file.isFile || file.length() <= 0L) return@mapNotNull null
            match.groupValues[1].toInt() to file
        }?.toMap().orEmpty()
        // An empty merged file counts as absent, so Snapshot.mergedFile is null for it.
        val merged = File(dir, MERGED_FILE_NAME).takeIf { it.isFile && it.length() > 0L }
        val scores = readScores(File(dir, SCORES_FILE_NAME))
        return Snapshot(segments = segments, scores = scores, mergedFile = merged)
    }

    fun saveSegment(videoHash: String, sentenceIndex: Int, source: File): File {
        // Unlike saveScores, an invalid hash throws here instead of returning quietly.
        val normalized = normalize(videoHash) ?: throw IllegalArgumentException("invalid video hash")
        val target = File(videoDir(normalized), "segment-$sentenceIndex.m4a")
        // copyTo with overwrite deletes the existing target before copying, so copying a file onto
        // itself would destroy it; comparing canonical paths skips that case.
        if (source.canonicalFile != target.canonicalFile) {
            source.copyTo(target, overwrite = true)
        }
        // Any merged recording no longer matches the segments once one of them changes, so it is
        // removed.
        File(videoDir(normalized), MERGED_FILE_NAME).delete()
        return target
    }

    fun saveScores(videoHash: String, scores: Map<Int, ImitationAssessmentResult>) {
        val normalized = normalize(videoHash) ?: return
        val target = File(videoDir(normalized), SCORES_FILE_NAME)
        val root = JSONObject()
        // The whole file is rewritten from this map, so the map must hold every sentence to keep;
        // indexes left out are dropped.
        scores.toSortedMap().forEach { (sentenceIndex, result) ->
            root.put(sentenceIndex.toString(), encodeScore(result))
        }
        target.writeText(root.toString())
    }

    fun saveMerged(videoHash: String, source: File): File {
        val normalized = normalize(videoHash) ?: throw IllegalArgumentException("invalid video hash")
        val target = File(videoDir(normalized), MERGED_FILE_NAME)
        // Same guard as saveSegment: a source that already is the merged file is returned
        // untouched.
        if (source.canonicalFile != target.canonicalFile) {
            source.copyTo(target, overwrite = true)
        }
        return target
    }

    fun clear(videoHash: String) {
        val normalized = normalize(videoHash) ?: return
        // Removes segments, scores and the merged file together.
        videoDir(normalized).deleteRecursively()
    }

    /** 下载单句音频到历史目录。成功返回本地文件，失败返回 null。 */
    fun downloadSegmentAudio(baseUrl: String, videoHash: String, sentenceIndex: Int, audioUrl: String): File? {
        val normalized = normalize(videoHash) ?: return null
        val url = if (audioUrl.startsWith("http://") || audioUrl.startsWith("https://")) {
            audioUrl
        } else {
            val trimmed = baseUrl.trimEnd('/')
            if (audioUrl.startsWith("/")) "$trimmed$audioUrl" else "$trimmed/$audioUrl"
        }
        // Held outside runCatching so disconnect runs whether the request succeeded, returned null
        // or threw.
        var connection: HttpURLConnection? = null
        return runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
                requestMethod = "GET"
                instanceFollowRedirects = true
            }
            connection = conn
            val code = conn.responseCode
            // A non-2xx response returns null before any file is touched.
            if (code !in 200..299) return@runCatching null
            val target = File(videoDir(normalized), "segment-$sentenceIndex.m4a")
            // The download goes to a partial file first, so a read that fails partway leaves any
            // good copy at the segment path in place.
            val partial = File(target.path + ".part")
            try {
                conn.inputStream.use { input ->
                    FileOutputStream(partial).use { output -> input.copyTo(output) }
                }
                // An empty body or a failed rename gives null rather than a file.
                if (partial.length() <= 0L || !partial.renameTo(target)) {
                    null
                } else {
                    target
                }
            } finally {
                // After a successful rename the partial file no longer exists, so this only
                // removes leftovers from failed downloads. Timeouts and IO errors are caught by
                // runCatching and also give null.
                partial.delete()
            }
        }.getOrNull().also {
            connection?.disconnect()
        }
    }

    /**
     * mkdirs runs on every call, and its result is ignored.
     */
    private fun videoDir(videoHash: String): File = File(rootDir, videoHash).apply { mkdirs() }

    /**
     * A missing file or malformed JSON yields an empty map. Keys that are not integers and values
     * that are not objects are skipped one by one.
     */
    private fun readScores(file: File): Map<Int, ImitationAssessmentResult> {
        if (!file.isFile) return emptyMap()
        return runCatching {
            val root = JSONObject(file.readText())
            root.keys().asSequence().mapNotNull { key ->
                val index = key.toIntOrNull() ?: return@mapNotNull null
                val scoreJson = root.optJSONObject(key) ?: return@mapNotNull null
                index to decodeScore(scoreJson)
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * The defaults form the empty snapshot returned for invalid hashes and missing directories.
     */
    data class Snapshot(
        val segments: Map<Int, File> = emptyMap(),
        val scores: Map<Int, ImitationAssessmentResult> = emptyMap(),
        val mergedFile: File? = null
    )

    companion object {
        private const val MERGED_FILE_NAME = "merged.m4a"
        private const val SCORES_FILE_NAME = "scores.json"
        private val SEGMENT_PATTERN = Regex("segment-(\\d+)\\.m4a")

        fun normalize(videoHash: String): String? {
            // Locale.US keeps lowercasing independent of the device locale, so " AbC " becomes
            // "abc" everywhere before validation.
            val normalized = videoHash.trim().lowercase(Locale.US)
            return normalized.takeIf { PlaybackFormat.isVideoHash(it) }
        }

        /**
         * Only overall_score is always written. Nullable fields are omitted when null, empty
         * collections are omitted, and floats are stored as doubles.
         */
        fun encodeScore(result: ImitationAssessmentResult): JSONObject = JSONObject().apply {
            put("overall_score", result.overallScore.toDouble())
            result.pronunciationScore?.let { put("pronunciation_score", it.toDouble()) }
            result.fluencyScore?.let { put("fluency_score", it.toDouble()) }
            result.completenessScore?.let { put("completeness_score", it.toDouble()) }
            result.feedback?.let { put("feedback", it) }
            if (result.details.isNotEmpty()) put("details", JSONObject(result.details))
            result.passed?.let { put("passed", it) }
            result.contentScore?.let { put("content_score", it.toDouble()) }
            result.durationScore?.let { put("duration_score", it.toDouble()) }
            result.pauseScore?.let { put("pause_score", it.toDouble()) }
            result.speechRateScore?.let { put("speech_rate_score", it.toDouble()) }
            result.durationRatio?.let { put("duration_ratio", it.toDouble()) }
            result.referenceText?.let { put("reference_text", it) }
            result.recognizedText?.let { put("recognized_text", it) }
            if (result.missingTokens.isNotEmpty()) put("missing_tokens", JSONArray(result.missingTokens))
            if (result.extraTokens.isNotEmpty()) put("extra_tokens", JSONArray(result.extraTokens))
            if (result.substitutions.isNotEmpty()) {
                val subs = JSONArray()
                result.substitutions.forEach { (expected, actual) ->
                    subs.put(JSONObject().put("expected", expected).put("actual", actual))
                }
                put("substitutions", subs)
            }
        }

        /**
         * Fields left out by encodeScore decode back to null or empty. overall_score defaults to
         * 0, and blank strings become null.
         */
        fun decodeScore(root: JSONObject): ImitationAssessmentResult {
            val subs = mutableListOf<Pair<String, String>>()
            root.optJSONArray("substitutions")?.let { array ->
                for (i in 0 until array.length()) {
                    // Substitution entries that are not objects are skipped; a missing expected or
                    // actual decodes as an empty string.
                    val item = array.optJSONObject(i) ?: continue
                    subs.add(item.optString("expected") to item.optString("actual"))
                }
            }
            val details = mutableMapOf<String, String>()
            root.optJSONObject("details")?.let { detailsJson ->
                detailsJson.keys().forEach { key -> details[key] = detailsJson.optString(key) }
            }
            // passed is checked with has() so an absent flag stays null instead of decoding as
            // false.
            return ImitationAssessmentResult(
                overallScore = root.optDouble("overall_score", 0.0).toFloat(),
                pronunciationScore = root.optNullableFloat("pronunciation_score"),
                fluencyScore = root.optNullableFloat("fluency_score"),
                completenessScore = root.optNullableFloat("completeness_score"),
                feedback = root.optString("feedback").takeIf { it.isNotBlank() },
                details = details,
                passed = if (root.has("passed")) root.optBoolean("passed") else null,
                contentScore = root.optNullableFloat("content_score"),
                durationScore = root.optNullableFloat("duration_score"),
                pauseScore = root.optNullableFloat("pause_score"),
                speechRateScore = root.optNullableFloat("speech_rate_score"),
                durationRatio = root.optNullableFloat("duration_ratio"),
                referenceText = root.optString("reference_text").takeIf { it.isNotBlank() },
                recognizedText = root.optString("recognized_text").takeIf { it.isNotBlank() },
                missingTokens = root.optStringList("missing_tokens"),
                extraTokens = root.optStringList("extra_tokens"),
                substitutions = subs
            )
        }

        /**
         * Absent or JSON-null values give null; a non-numeric value gives NaN through optDouble.
         */
        private fun JSONObject.optNullableFloat(name: String): Float? =
            if (has(name) && !isNull(name)) optDouble(name).toFloat() else null

        private fun JSONObject.optStringList(name: String): List<String> {
            val array = optJSONArray(name) ?: return emptyList()
            val out = mutableListOf<String>()
            for (i in 0 until array.length()) {
                val item = array.optString(i)
                // Blank entries are dropped, so blank tokens do not survive a save and load.
                if (item.isNotBlank()) out.add(item)
            }
            return out
        }
    }
}
