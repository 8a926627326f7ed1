/*
 * Declares the test screen's handlers: dub, recording, seek, sentence navigation and vocabulary
 * actions on top of the sentence-explain ones.
 */
package cn.solvelor.oraltrainer

internal interface TestScreenActions : SentenceExplainActions {
    fun onTestSubtitleChanged(visible: Boolean)
    fun onMergeDub()
    fun onShareDub()
    fun onToggleDubPlayback()
    fun onToggleRecording()
    fun onSeekStart()
    fun onSeekProgressPreview(progress: Int)
    fun onSeekStop(progress: Int)
    fun onReplaySentence()
    fun onAddVocabularyWord(word: String, reference: String)
    fun onPrevSentence()
    fun onNextSentence()
}
