/*
 * Picks a media duration: the player's value unless the media is clipped, then a known duration,
 * then the last sentence end, and otherwise -1.
 */
package cn.solvelor.oraltrainer.sdk

internal fun resolveMediaDurationMs(
    knownDurationMs: Long?,
    playerDurationMs: Long,
    isClipped: Boolean,
    sentences: List<SentenceBoundary>
): Long = when {
    !isClipped && playerDurationMs > 0L -> playerDurationMs
    knownDurationMs != null && knownDurationMs > 0L -> knownDurationMs
    else -> sentences.maxOfOrNull { it.endMs } ?: -1L
}
