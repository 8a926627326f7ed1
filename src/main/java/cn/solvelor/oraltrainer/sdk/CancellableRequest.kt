/*
 * Wraps a Future so callers get one cancel method instead of the whole Future.
 */
package cn.solvelor.oraltrainer.sdk

import java.util.concurrent.Future

/**
 * 调用 [cancel] 取消请求，并中断正在执行该请求的线程。
 */
class CancellableRequest(private val future: Future<*>) {
    fun cancel() {
        // Cancelling a Future that has already completed has no effect, and the boolean result is
        // ignored here.
        future.cancel(true)
    }
}
