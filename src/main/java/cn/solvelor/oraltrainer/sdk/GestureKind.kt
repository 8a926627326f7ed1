/*
 * Lists the four gesture kinds a GestureEvent can carry.
 */
package cn.solvelor.oraltrainer.sdk

enum class GestureKind {
    SINGLE_TAP,
    SWIPE_LEFT,
    SWIPE_RIGHT,
    LONG_PRESS_SPEED,
}
