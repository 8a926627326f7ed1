/*
 * Pairs a gesture kind with an optional swipe action, null by default.
 */
package cn.solvelor.oraltrainer.sdk

data class GestureEvent(
    val kind: GestureKind,
    val action: SwipeAction? = null,
)
