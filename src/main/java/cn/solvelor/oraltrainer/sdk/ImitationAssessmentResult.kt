/*
 * Holds one imitation assessment outcome: a required overall score plus optional sub-scores,
 * feedback, text comparison and token differences, with empty collections rather than null when
 * absent.
 */
package cn.solvelor.oraltrainer.sdk

/**
 * JvmOverloads lets Java callers omit any trailing defaulted arguments.
 */
data class ImitationAssessmentResult @JvmOverloads constructor(
    val overallScore: Float,
    val pronunciationScore: Float? = null,
    val fluencyScore: Float? = null,
    val completenessScore: Float? = null,
    val feedback: String? = null,
    val details: Map<String, String> = emptyMap(),
    val passed: Boolean? = null,
    val contentScore: Float? = null,
    val durationScore: Float? = null,
    val pauseScore: Float? = null,
    val speechRateScore: Float? = null,
    val durationRatio: Float? = null,
    val referenceText: String? = null,
    val recognizedText: String? = null,
    val missingTokens: List<String> = emptyList(),
    val extraTokens: List<String> = emptyList(),
    val substitutions: List<Pair<String, String>> = emptyList()
)
