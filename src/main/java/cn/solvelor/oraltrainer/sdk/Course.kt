/*
 * Holds course metadata and maps it to a TrainingVideoSummary, parsing the stream URL string into
 * a Uri on each call.
 */
package cn.solvelor.oraltrainer.sdk

import android.net.Uri

data class Course(
    val videoHash: String,
    val title: String,
    val durationMs: Long?,
    val language: String?,
    val sentenceCount: Int,
    val streamUrl: String,
    val enrolled: Boolean,
    val contentType: String? = null,
    val categoryPaths: List<String> = emptyList()
) {
    /**
     * Passes 0L and the literal "ready" in fixed argument positions, while enrolled is not carried
     * into the summary.
     */
    fun toVideoSummary(): TrainingVideoSummary = TrainingVideoSummary(
        videoHash,
        title,
        Uri.parse(streamUrl),
        durationMs,
        0L,
        language,
        sentenceCount,
        "ready",
        contentType,
        categoryPaths
    )
}
