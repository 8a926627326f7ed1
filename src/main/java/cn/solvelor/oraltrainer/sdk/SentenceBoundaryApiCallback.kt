/*
 * SentenceBoundaryApi.fetch invokes one of these on the main looper, unless its worker was
 * interrupted.
 */
package cn.solvelor.oraltrainer.sdk

interface SentenceBoundaryApiCallback {
    fun onSuccess(result: SentenceBoundaryApiResult)
    fun onError(error: Throwable)
}
