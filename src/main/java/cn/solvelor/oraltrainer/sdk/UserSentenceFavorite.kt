/*
 * Immutable value with no id; equality compares all six fields.
 */
package cn.solvelor.oraltrainer.sdk

data class UserSentenceFavorite(
    val videoHash: String,
    val sentenceIndex: Int,
    val courseTitle: String,
    val text: String,
    val zhText: String,
    val createdAt: String
)
