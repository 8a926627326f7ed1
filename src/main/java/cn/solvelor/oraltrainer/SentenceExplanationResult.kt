/*
 * Holds one sentence's explanation text as an immutable value.
 */
package cn.solvelor.oraltrainer

data class SentenceExplanationResult(
    val explanation: String
)
