/*
 * Immutable gesture settings: a master switch, tap play/pause toggle, swipe actions per direction,
 * swipe distance and velocity minimums in dp, and long-press speed values.
 */
package cn.solvelor.oraltrainer.sdk

/**
 * JvmOverloads gives Java callers constructors that omit trailing defaulted parameters.
 */
data class GestureControlsConfig @JvmOverloads constructor(
    val enabled: Boolean = true,
    val tapTogglesPlayPause: Boolean = true,
    val leftSwipeAction: SwipeAction = SwipeAction.PREVIOUS_SENTENCE_OR_REWIND,
    val rightSwipeAction: SwipeAction = SwipeAction.NEXT_SENTENCE_OR_FORWARD,
    val minSwipeDistanceDp: Float = 48f,
    val minSwipeVelocityDpPerSecond: Float = 160f,
    val longPressAdjustsSpeed: Boolean = true,
    val longPressSlowSpeed: Float = 0.75f,
    val longPressSlowerSpeed: Float = 0.5f,
    val longPressFastSpeed: Float = 1.5f,
    val longPressFasterSpeed: Float = 2f,
)
