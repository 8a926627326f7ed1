/*
 * Immutable per-sentence result; data-class equality and copy cover all eight fields, overallScore
 * included.
 */
package cn.solvelor.oraltrainer.sdk

data class UserResult(
    val attemptId: String,
    val videoHash: String,
    val courseTitle: String,
    val sentenceIndex: Int,
    val sentenceText: String,
    val overallScore: Float,
    val passed: Boolean,
    val createdAt: String
)
