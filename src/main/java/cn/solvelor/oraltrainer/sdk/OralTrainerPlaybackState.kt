/*
 * Names the four playback phases a player can report.
 */
package cn.solvelor.oraltrainer.sdk

enum class OralTrainerPlaybackState {
    IDLE,
    BUFFERING,
    READY,
    ENDED
}
