/*
 * Tracks one long-press speed change at a time: begin saves the current speed, enterTarget marks
 * the target reached, and finish returns the speed to apply, or null for none. A completed press
 * locks the change, and the next completed press unlocks it back to 1.0.
 */
package cn.solvelor.oraltrainer.sdk

internal class LongPressSpeedSession {
    private var originalSpeed: Float? = null
    var isActive: Boolean = false
        private set
    var isLocked: Boolean = false
        private set
    var isUnlocking: Boolean = false
        private set
    var hasReachedTarget: Boolean = false
        private set

    fun begin(speed: Float) {
        originalSpeed = speed
        isActive = true
        // A press that starts while locked is an unlock attempt, so shouldAdjustSpeed stays false
        // for its whole duration.
        isUnlocking = isLocked
        hasReachedTarget = false
    }

    val shouldAdjustSpeed: Boolean
        get() = isActive && !isUnlocking && !hasReachedTarget

    fun enterTarget(): Float? {
        if (!isActive || hasReachedTarget) {
            return null
        }
        hasReachedTarget = true
        // Reaching the target while unlocking restores normal speed right away
        return if (isUnlocking) 1.0f else null
    }

    fun finish(cancelled: Boolean): Float? {
        if (!isActive) {
            return null
        }
        // A cancelled press, or one that never reached the target, restores the speed saved by
        // begin.
        val restoredSpeed = if (cancelled || !hasReachedTarget) {
            originalSpeed
        } else if (isUnlocking) {
            isLocked = false
            1.0f
        } else {
            isLocked = true
            null
        }
        originalSpeed = null
        isActive = false
        isUnlocking = false
        hasReachedTarget = false
        return restoredSpeed
    }
}
