/*
 * Wraps a task's Future so callers can cancel it, interrupting it if it is running.
 */
package cn.solvelor.oraltrainer

import java.util.concurrent.Future

class CancellableExplanationRequest(
    private val future: Future<*>,
) {
    fun cancel() {
        future.cancel(true)
    }
}
