/*
 * Holds a training video's listing metadata and turns it into a playable media item.
 */
package cn.solvelor.oraltrainer.sdk

import android.net.Uri

data class TrainingVideoSummary(
    val videoHash: String,
    val title: String,
    val streamUri: Uri,
    val durationMs: Long?,
    val sizeBytes: Long,
    val language: String?,
    val sentenceCount: Int,
    val status: String,
    val contentType: String? = null,
    val categoryPaths: List<String> = emptyList(),
) {
    /**
     * 转换成 [TrainingMediaItem]，sentences 由调用方提供。
     */
    fun toTrainingMediaItem(sentences: List<SentenceBoundary> = emptyList()): TrainingMediaItem {
        // Any content type not starting with audio/ or video/, such as text/html, becomes null, so
        // the item carries no mimeType.
        val mime = contentType?.takeIf { it.startsWith("audio/") || it.startsWith("video/") }
        // The hash serves as both id and cache key; subtitles, size, language, status and
        // categories are not carried over.
        return TrainingMediaItem(
            id = videoHash,
            title = title,
            uri = streamUri,
            sentences = sentences,
            mimeType = mime,
            customCacheKey = videoHash,
            durationMs = durationMs,
        )
    }
}
