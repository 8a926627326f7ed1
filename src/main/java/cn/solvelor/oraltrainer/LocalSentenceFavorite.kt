/*
 * One favourite sentence as the app keeps and uploads it: the media (video hash) and sentence
 * index, with the course title and the sentence's text and Chinese text when known.
 */
package cn.solvelor.oraltrainer

data class LocalSentenceFavorite(
    val mediaId: String,
    val sentenceIndex: Int,
    val courseTitle: String = "",
    val text: String = "",
    val zhText: String = "",
)
