/*
 * Resolves a playback position to a sentence boundary.
 */
package cn.solvelor.oraltrainer.sdk

/**
 * 先找包含该位置的句子，否则取最后一个已开始的句子，再否则取第一句。
 */
internal fun List<SentenceBoundary>.sentenceAt(positionMs: Long): SentenceBoundary? {
    // With [0,1000) and [2000,3000), position 1500 returns the first sentence.
    return lastOrNull { positionMs >= it.startMs && positionMs < it.endMs }
        ?: lastOrNull { it.startMs <= positionMs }
        ?: firstOrNull()
}
