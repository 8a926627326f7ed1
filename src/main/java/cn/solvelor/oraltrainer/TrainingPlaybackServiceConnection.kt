/*
 * Calls the start and stop lambdas to match a desired running state, and starts only while in the
 * foreground. Repeated update calls do nothing once active matches the request. A start that
 * throws IllegalStateException or SecurityException is reported through onStartFailure and blocks
 * further starts until setForeground(true) is called again.
 */
package cn.solvelor.oraltrainer

internal class TrainingPlaybackServiceConnection(
    private val start: () -> Unit,
    private val stop: () -> Unit,
    private val onStartFailure: (RuntimeException) -> Unit
) {
    private var foreground = false
    private var active = false
    private var startRejected = false

    fun setForeground(value: Boolean) {
        foreground = value
        if (value) startRejected = false
    }

    fun update(shouldRun: Boolean) {
        when {
            shouldRun && !active && foreground && !startRejected -> {
                // active is set before start() so that rejectStart can reset it if start throws.
                active = true
                try {
                    start()
                } catch (error: IllegalStateException) {
                    rejectStart(error)
                } catch (error: SecurityException) {
                    rejectStart(error)
                }
            }
            !shouldRun && active -> {
                active = false
                stop()
            }
        }
    }

    private fun rejectStart(error: RuntimeException) {
        active = false
        startRejected = true
        onStartFailure(error)
    }
}
