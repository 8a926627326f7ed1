/*
 * The sentence boundaries of one video as the server sent them, with its duration when known.
 */
package cn.solvelor.oraltrainer.sdk

data class SentenceBoundaryApiResult(
    val videoHash: String,
    val sentences: List<SentenceBoundary>,
    val durationMs: Long?,
)
