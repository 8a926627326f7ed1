/*
 * Immutable value holding one moment of player state: media, millisecond timing, speed, sentence
 * index and audio settings.
 */
package cn.solvelor.oraltrainer.sdk

/**
 * If playWhenReady is not given, it takes the isPlaying value; by default the audio is at full
 * volume, not muted, with night volume off.
 */
data class PlaybackSnapshot(
    val mediaId: String?,
    val positionMs: Long,
    val durationMs: Long,
    val bufferedPositionMs: Long,
    val isPlaying: Boolean,
    val playbackState: OralTrainerPlaybackState,
    val playbackSpeed: Float,
    val sentenceIndex: Int?,
    val playWhenReady: Boolean = isPlaying,
    val errorMessage: String? = null,
    val volume: Float = 1.0f,
    val isAudioMuted: Boolean = false,
    val isNightVolumeEnabled: Boolean = false,
    val nightVolumeSecondsUntilNextDrop: Long = 300L
)
