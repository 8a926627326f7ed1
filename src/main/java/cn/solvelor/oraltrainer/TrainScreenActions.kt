/*
 * Declares the train screen's handlers: subtitle and continuous-playback toggles plus seek events
 * on top of the sentence-explain actions.
 */
package cn.solvelor.oraltrainer

internal interface TrainScreenActions : SentenceExplainActions {
    fun onChineseSubtitlesChanged(enabled: Boolean)
    fun onContinuousPlaybackChanged(enabled: Boolean)
    fun onSeekStart()
    fun onSeekProgressPreview(progress: Int)
    fun onSeekStop(progress: Int)
}
