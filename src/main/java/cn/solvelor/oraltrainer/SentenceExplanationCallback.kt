/*
 * Receives the outcome of one explanation request: optional partial text through onProgress, then
 * the parsed result or the failure.
 */
package cn.solvelor.oraltrainer

interface SentenceExplanationCallback {
    fun onProgress(explanation: String) {}
    fun onSuccess(result: SentenceExplanationResult)
    fun onError(error: Throwable)
}
