package cn.solvelor.oraltrainer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TmpShots {
    private fun shot(activity: Activity, name: String) {
        val screen = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        screen.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("/tmp/shots").mkdirs()
        File("/tmp/shots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun shots() {
        val controller = AppHarness.launch(loggedIn = true)
        val activity = controller.get()
        ScreenDriver.waitText(activity, "4 个课程")
        shot(activity, "course")
        ScreenDriver.tap(activity, "Daily Greetings")
        AppHarness.waitUntil { AppHarness.find(activity, "课程已就绪") != null || AppHarness.find(activity, "/ 4 句") != null }
        shot(activity, "train")
        org.robolectric.RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        shot(activity, "train_land")
        org.robolectric.RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        ScreenDriver.tap(activity, "测试")
        shot(activity, "test")
        ScreenDriver.tap(activity, "阅读")
        shot(activity, "reading")
        ScreenDriver.tap(activity, "我的")
        Thread.sleep(500); AppHarness.waitUntil { true }
        shot(activity, "mine")
        ScreenDriver.tap(activity, "生词本")
        shot(activity, "mine_vocab")
    }
}
