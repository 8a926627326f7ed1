/*
 * Fallback assessor that fails every request at once with an UnsupportedOperationException.
 */
package cn.solvelor.oraltrainer.sdk

internal object NoopImitationQualityAssessor : ImitationQualityAssessor {
    override fun assess(
        request: ImitationAssessmentRequest,
        callback: ImitationAssessmentCallback,
    ): CancellableAssessment {
        callback.onError(
            UnsupportedOperationException(
                "No imitation quality assessor is configured.",
            ),
        )
        // The error is already delivered synchronously, so cancelling has nothing to do.
        return CancellableAssessment {}
    }
}
