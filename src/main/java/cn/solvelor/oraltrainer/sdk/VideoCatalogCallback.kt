/*
 * VideoCatalogApi.fetch invokes one of these on the main looper, unless its worker was
 * interrupted.
 */
package cn.solvelor.oraltrainer.sdk

/**
 * Handles video catalog API response callback
 * @property onSuccess Called when the API returns successfully with list of available videos
 * @property onError Called when the API call fails
 */
interface VideoCatalogCallback {
    fun onSuccess(videos: List<TrainingVideoSummary>)
    fun onError(error: Throwable)
}
