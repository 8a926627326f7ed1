/*
 * Enumerates the three loop settings OFF, ONE and ALL.
 */
package cn.solvelor.oraltrainer.sdk

enum class LoopMode {
    OFF,
    ONE,
    ALL,
}
