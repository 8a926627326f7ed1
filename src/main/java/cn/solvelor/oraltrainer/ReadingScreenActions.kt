/*
 * Callbacks the reading screen raises for sentence taps, translation visibility and favorites.
 */
package cn.solvelor.oraltrainer

import cn.solvelor.oraltrainer.sdk.SentenceBoundary

interface ReadingScreenActions {
    fun onSentenceDoubleTapped(sentence: SentenceBoundary)
    fun onReadingTranslationVisible(visible: Boolean)
    /**
     * Reports the current favorite state without changing it.
     */
    fun isSentenceFavorite(sentence: SentenceBoundary): Boolean
    /** 调用一次即切换收藏状态 */
    fun toggleSentenceFavorite(sentence: SentenceBoundary): Boolean
}
