/*
 * Turns playback snapshots and raw numbers into the labels and slider values the player shows.
 * Times are in milliseconds, and progress and seekPosition map between a position and a slider
 * scaled to max, which defaults to 1000.
 */
package cn.solvelor.oraltrainer

import cn.solvelor.oraltrainer.sdk.PlaybackSnapshot
import java.util.Locale
import kotlin.math.roundToInt

object PlaybackFormat {
    fun volume(volume: Float): String {
        // Volume is clamped to 0..1 before scaling, so 0.456 shows 46% and out-of-range values
        // show 0% or 100%.
        return "App 音量 ${(volume.coerceIn(0f, 1f) * 100).roundToInt()}%"
    }

    /**
     * The disabled state takes priority over mute, and mute over the countdown. The countdown
     * seconds are multiplied by 1000 because time takes milliseconds.
     */
    fun nightVolumeStatus(snapshot: PlaybackSnapshot): String {
        if (!snapshot.isNightVolumeEnabled) {
            return "夜间自动降音量：21:00–07:00（当前未启用）"
        }
        if (snapshot.isAudioMuted) {
            return "夜间自动降音量：原声静音期间暂停计时"
        }
        return "夜间自动降音量：再播放 ${time(snapshot.nightVolumeSecondsUntilNextDrop * 1_000L)} 降低 5%${if (snapshot.isPlaying) "" else "（等待播放）"}"
    }

    fun status(snapshot: PlaybackSnapshot): String {
        // An error message replaces the whole status line.
        snapshot.errorMessage?.let { return it }
        val state = when {
            snapshot.isPlaying -> "播放中"
            // States are matched by name, so only BUFFERING or ENDED get their own label, and
            // playing wins over both.
            snapshot.playbackState.name == "BUFFERING" -> "缓冲中"
            snapshot.playbackState.name == "ENDED" -> "已结束"
            else -> "已暂停"
        }
        // sentenceIndex is zero-based, so 0 shows as sentence 1. A null index omits that part.
        return "$state${snapshot.sentenceIndex?.let { " · 第 ${it + 1} 句" } ?: ""}"
    }

    fun progress(snapshot: PlaybackSnapshot, max: Int = 1000): Int {
        // Position is capped at duration, so 30000 of 120000 ms with max 1000 gives 250, never
        // above max. A zero duration gives 0.
        return if (snapshot.durationMs <= 0L) 0 else (snapshot.positionMs.coerceAtMost(snapshot.durationMs) * max / snapshot.durationMs).toInt()
    }

    fun seekPosition(progress: Int, durationMs: Long, max: Int = 1000): Long {
        // This is the inverse of progress: 250 of 1000 over 120000 ms gives 30000 ms.
        return if (durationMs <= 0L) 0L else durationMs * progress / max
    }

    fun time(ms: Long): String {
        if (ms < 0L) return "--:--"
        val totalSeconds = ms / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        // 3725000 ms gives 1:02:05 and 65000 ms gives 01:05.
        return if (hours > 0) "%d:%02d:%02d".format(Locale.US, hours, minutes, seconds)
        else "%02d:%02d".format(Locale.US, minutes, seconds)
    }

    fun playerTime(positionMs: Long, durationMs: Long, adjustingSpeed: Boolean = false, unlockingSpeed: Boolean = false): String {
        if (adjustingSpeed) {
            return if (unlockingSpeed) "滑动到这里解锁倍速" else "滑动到这里锁定倍速(左右滑动调整倍速)"
        }
        return "${time(positionMs)} / ${time(durationMs)}长按调整倍速"
    }

    fun speed(speed: Float): String {
        // The speed is rounded to two decimals with trailing zeros and the dot dropped: 1.50 gives
        // 1.5x and 1.00 gives 1x.
        return "${"%.2f".format(Locale.US, speed).trimEnd('0').trimEnd('.')}x"
    }

    fun isVideoHash(value: String): Boolean {
        return SHA256_PATTERN.matches(value)
    }

    /** A video hash is the SHA-256 of the media: 64 lowercase hex digits. */
    private val SHA256_PATTERN = Regex("^[0-9a-f]{64}$")
}
