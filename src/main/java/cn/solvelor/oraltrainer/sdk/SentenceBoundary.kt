/*
 * One sentence of a training item: its zero-based index, its span on the item's timeline in
 * milliseconds, and the optional English text, Chinese translation and language tag.
 */
package cn.solvelor.oraltrainer.sdk

data class SentenceBoundary @JvmOverloads constructor(
    val index: Int,
    val startMs: Long,
    val endMs: Long,
    val text: String? = null,
    val zhText: String? = null,
    val language: String? = null,
)
