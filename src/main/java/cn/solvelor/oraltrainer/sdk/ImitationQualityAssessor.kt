/*
 * Starts an assessment, reporting via callback and returning a cancellation handle.
 */
package cn.solvelor.oraltrainer.sdk

fun interface ImitationQualityAssessor {
    fun assess(
        request: ImitationAssessmentRequest,
        callback: ImitationAssessmentCallback
    ): CancellableAssessment
}
