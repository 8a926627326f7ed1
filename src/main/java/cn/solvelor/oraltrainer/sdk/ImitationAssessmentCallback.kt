/*
 * Callback with separate methods for an assessment result and an error.
 */
package cn.solvelor.oraltrainer.sdk

interface ImitationAssessmentCallback {
    fun onResult(result: ImitationAssessmentResult)

    fun onError(error: Throwable)
}
