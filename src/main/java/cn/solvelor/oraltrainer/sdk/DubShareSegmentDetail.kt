/*
 * Holds one segment's overall score, recognized text, per-key score map and audio URL.
 */
package cn.solvelor.oraltrainer.sdk

data class DubShareSegmentDetail(
    val index: Int,
    val overallScore: Float,
    val recognizedText: String,
    val scoreDetails: Map<String, Float>,
    val audioUrl: String
)
