/*
 * The start command (mvn -B test -Dtest=AppStart): starts the backend stand-in, launches
 * MainActivity signed out, checks the login screen is shown and draws it into app-start.png in the
 * build directory (target/ by default), printing the file's path.
 */
package cn.solvelor.oraltrainer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun startsOnTheLoginScreen() {
        val activity = AppHarness.launch(loggedIn = false).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(AuthSessionStore(activity).session)
        assertNotNull("login button", AppHarness.find(activity, "登录"))
        assertNotNull("username field", AppHarness.views(activity.window.decorView)
            .firstOrNull { (it as? android.widget.EditText)?.hint?.toString() == "用户名" })

        val screen = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        if (screen.width == 0) {
            screen.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
            screen.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // surefire's tmpdir is <build dir>/tmp, so the picture lands in the build directory.
        val tmp = File(System.getProperty("java.io.tmpdir")).absoluteFile
        val dir = if (tmp.name == "tmp" && File(tmp.parentFile, "test-classes").isDirectory) tmp.parentFile else File("target")
        val png = File(dir, "app-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("App start screen: ${png.absolutePath}")
    }
}
