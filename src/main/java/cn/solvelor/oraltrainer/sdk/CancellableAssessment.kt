/*
 * Declares a single cancel operation with no return value for implementations to supply.
 */
package cn.solvelor.oraltrainer.sdk

fun interface CancellableAssessment {
    fun cancel()
}
