/*
 * Holds translations keyed by subtitle index, plus the server's completion flag, status and error.
 */
package cn.solvelor.oraltrainer

data class SubtitleTranslationResult(
    val videoHash: String,
    val translations: Map<Int, String>,
    val complete: Boolean = false,
    val status: String = "",
    val error: String = ""
)
