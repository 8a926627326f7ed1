/*
 * Player settings whose defaults set a 10-second seek step and speeds from 0.5 to 2.0.
 */
package cn.solvelor.oraltrainer.sdk

data class PlayerConfig @JvmOverloads constructor(
    val sentenceMode: Boolean = true,
    val defaultSeekStepMs: Long = 10_000L,
    val autoPlay: Boolean = false,
    val continuousPlayback: Boolean = true,
    val minPlaybackSpeed: Float = 0.5f,
    val maxPlaybackSpeed: Float = 2.0f,
    val gestureControls: GestureControlsConfig = GestureControlsConfig()
)
