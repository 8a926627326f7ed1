/*
 * Callback interface for trainer events; every method has an empty default, so implementers
 * override only what they need.
 */
package cn.solvelor.oraltrainer.sdk

interface OralTrainerListener {
    fun onPlaybackSnapshot(snapshot: PlaybackSnapshot) {}
    fun onSentenceChanged(sentence: SentenceBoundary?) {}
    fun onMediaChanged(item: TrainingMediaItem?) {}
    fun onGesture(event: GestureEvent) {}
    fun onPlayerError(error: Throwable) {}
}
