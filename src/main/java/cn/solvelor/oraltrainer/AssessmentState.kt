/*
 * The TEST module's assessment results for the course now loaded, one per sentence index, plus the
 * sentence whose take is being assessed right now (its score line reads "评测中" until the answer
 * arrives).
 */
package cn.solvelor.oraltrainer

import cn.solvelor.oraltrainer.sdk.ImitationAssessmentResult

internal class AssessmentState {
    val results = mutableMapOf<Int, ImitationAssessmentResult>()
    var assessingSentenceIndex: Int? = null

    /** Replaces the results with a course's stored scores. */
    fun load(scores: Map<Int, ImitationAssessmentResult>) {
        results.clear()
        results.putAll(scores)
        assessingSentenceIndex = null
    }

    fun clear() {
        results.clear()
        assessingSentenceIndex = null
    }
}
