/*
 * Immutable vocabulary record carrying both createdAt and updatedAt; data-class equality compares
 * all nine fields.
 */
package cn.solvelor.oraltrainer.sdk

data class UserVocabularyEntry(
    val id: String,
    val wordKey: String,
    val word: String,
    val reference: String,
    val courseTitle: String,
    val sentenceIndex: Int,
    val explanation: String,
    val createdAt: String,
    val updatedAt: String
)
