/*
 * What the MINE page asks of its host: the nickname, favourite sentences and vocabulary words to
 * list, a word's explanation, and the appearance, update and log-out buttons.
 */
package cn.solvelor.oraltrainer

import cn.solvelor.oraltrainer.sdk.SentenceBoundary

internal interface MineScreenActions {
    fun nickname(): String
    fun favoriteSentences(): List<SentenceBoundary>
    fun vocabularyWords(): List<VocabularyWord>
    /** Removes the word whose normalised key is [key]. */
    fun onRemoveVocabularyWord(key: String)
    /**
     * Starts an explanation of [word]; [onComplete] gets the markdown text or the failure. Returns
     * null when nothing was started (onComplete has then already been called).
     */
    fun onExplainVocabularyWord(
        word: VocabularyWord,
        onComplete: (Result<String>) -> Unit,
    ): CancellableExplanationRequest?
    fun onChooseAppearance()
    fun onCheckAppUpdate()
    fun currentAppVersion(): String
    fun onLogout()
}
