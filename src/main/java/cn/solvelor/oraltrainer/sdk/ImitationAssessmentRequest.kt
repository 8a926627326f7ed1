/*
 * Bundles one imitation assessment's inputs: media id, sentence, learner recording, plus optional
 * reference audio, locale and metadata.
 */
package cn.solvelor.oraltrainer.sdk

import android.net.Uri

data class ImitationAssessmentRequest @JvmOverloads constructor(
    val mediaId: String,
    val sentence: SentenceBoundary,
    val recordingUri: Uri,
    val referenceAudioUri: Uri? = null,
    val locale: String? = null,
    val metadata: Map<String, String> = emptyMap()
)
