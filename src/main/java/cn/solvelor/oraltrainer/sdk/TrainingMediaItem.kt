/*
 * Describes one playable training item: its media address, sentence boundaries, optional subtitle
 * track and optional playback hints.
 */
package cn.solvelor.oraltrainer.sdk

import android.net.Uri

/**
 * The JvmOverloads constructor gives Java callers overloads that omit trailing defaulted
 * parameters.
 */
data class TrainingMediaItem @JvmOverloads constructor(
    val id: String,
    val title: String,
    val uri: Uri,
    val sentences: List<SentenceBoundary> = emptyList(),
    val subtitleUri: Uri? = null,
    val subtitleMimeType: String = "application/x-subrip",
    val subtitleLanguage: String? = null,
    val mimeType: String? = null,
    val customCacheKey: String? = null,
    val durationMs: Long? = null,
)
