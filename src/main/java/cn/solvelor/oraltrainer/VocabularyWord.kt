/*
 * Holds one notebook entry; the normalized key is what the store deduplicates and matches on.
 */
package cn.solvelor.oraltrainer

internal data class VocabularyWord(
    val word: String,
    val reference: String,
    val courseTitle: String,
    val sentenceIndex: Int,
    val explanation: String = "",
) {
    val key: String get() = AssessmentText.normalize(word)
}
