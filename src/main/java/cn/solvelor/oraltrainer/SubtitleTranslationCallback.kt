/*
 * Receives partial results through the optional onProgress, then onSuccess or onError.
 */
package cn.solvelor.oraltrainer

interface SubtitleTranslationCallback {
    fun onProgress(result: SubtitleTranslationResult) {}
    fun onSuccess(result: SubtitleTranslationResult)
    fun onError(error: Throwable)
}
