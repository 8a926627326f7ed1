/*
 * A course with an identifier, a display title and a list of media items.
 */
package cn.solvelor.oraltrainer.sdk

data class TrainingCourse(
    val id: String,
    val title: String,
    val items: List<TrainingMediaItem>,
)
