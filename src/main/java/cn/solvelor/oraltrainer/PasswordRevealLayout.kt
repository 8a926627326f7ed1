/*
 * The frame around a password field and its hold-to-reveal eye button. It masks the password
 * again (through hide) when its window loses focus or the frame leaves the window, so a revealed
 * password never outlives the touch that showed it.
 */
package cn.solvelor.oraltrainer

import android.app.Activity
import android.widget.FrameLayout

class PasswordRevealLayout(
    activity: Activity,
    private val hide: () -> Unit,
) : FrameLayout(activity) {
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) hide()
    }

    override fun onDetachedFromWindow() {
        hide()
        super.onDetachedFromWindow()
    }
}
