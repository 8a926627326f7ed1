/*
 * Receives the outcome of one explanation request: the parsed result or the failure.
 */
package cn.solvelor.oraltrainer

interface SentenceExplanationCallback {
    fun onSuccess(result: SentenceExplanationResult)
    fun onError(error: Throwable)
}
