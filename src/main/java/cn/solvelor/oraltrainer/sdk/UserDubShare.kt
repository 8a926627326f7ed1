/*
 * Immutable value type; equality compares all seven fields, including averageScore.
 */
package cn.solvelor.oraltrainer.sdk

data class UserDubShare(
    val shareId: String,
    val videoHash: String,
    val courseTitle: String,
    val title: String,
    val segmentCount: Int,
    val averageScore: Float,
    val createdAt: String
)
