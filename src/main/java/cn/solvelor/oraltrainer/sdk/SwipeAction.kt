/*
 * Lists the actions a swipe gesture can be mapped to, including NONE.
 */
package cn.solvelor.oraltrainer.sdk

/** 滑动手势可绑定的行为。 */
enum class SwipeAction {
    NONE,

    REWIND,

    FORWARD,

    PREVIOUS_SENTENCE,

    NEXT_SENTENCE,

    PREVIOUS_SENTENCE_OR_REWIND,

    NEXT_SENTENCE_OR_FORWARD,
}
