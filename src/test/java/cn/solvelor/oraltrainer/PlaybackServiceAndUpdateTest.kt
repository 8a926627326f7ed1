/*
 * Jobs 19 and 34 through MainActivity against the backend stand-in: the background playback
 * service runs (with its notification) only while TRAIN plays, and the manual update check offers
 * a newer version's download or says the app is up to date.
 */
package cn.solvelor.oraltrainer

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import cn.solvelor.oraltrainer.AppHarness.find
import cn.solvelor.oraltrainer.AppHarness.waitUntil
import cn.solvelor.oraltrainer.ScreenDriver.tap
import cn.solvelor.oraltrainer.TrainDriver.tapOnce
import cn.solvelor.oraltrainer.TrainDriver.ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Runs under Robolectric, so started and stopped services, notification channels, dialogs and
 * toasts are recorded by shadows that the test can read without a device.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceAndUpdateTest {
    /**
     * The fully qualified class name, compared with the component of each recorded start or stop
     * intent.
     */
    private val serviceName = TrainingPlaybackService::class.java.name

    @Test
    fun job19_serviceWithNotificationRunsOnlyWhileTrainPlays() {
        // The application's shadow queues every started and stopped service intent: next... takes
        // one off its queue, and peek... only looks at the head.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val activity = AppHarness.launch(loggedIn = true).get()
        waitUntil { find(activity, "Daily Greetings") != null }
        tap(find(activity, "Daily Greetings")!!)
        // Sentences loaded: the meta line reads "第 1 / n 句".
        waitUntil { find(activity, "第 1 / ") != null }
        // Drains both queues, one intent per call until null, so intents left over from launch and
        // course selection cannot satisfy the waits below.
        while (app.nextStartedService != null) Unit
        while (app.nextStoppedService != null) Unit

        tapOnce(activity.ui.playerView)
        // Peeks instead of taking, because the intent must still be queued for buildService on the
        // next line to read it.
        waitUntil { app.peekNextStartedService()?.component?.className == serviceName }
        // Robolectric records startService without running the service, so the test builds it from
        // the recorded intent and runs onCreate and onStartCommand itself; that is what puts it in
        // the foreground.
        val service = Robolectric.buildService(TrainingPlaybackService::class.java, app.nextStartedService)
            .create().startCommand(0, 1).get()
        // This is the notification handed to startForeground; null would mean the service never
        // went to the foreground.
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull("foreground notification", notification)
        assertEquals("正在播放训练课程", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("点按返回训练", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification_play, notification.smallIcon.resId)
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel must be registered under the notification's channel id, else
        // getNotificationChannel returns null and reading name throws.
        assertEquals("训练播放", manager.getNotificationChannel(notification.channelId).name)
        // The content intent is a PendingIntent; its shadow's saved intent shows that tapping the
        // notification opens MainActivity.
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component?.className)

        // Pausing playback stops it.
        tapOnce(activity.ui.playerView)
        // Each poll takes one stop intent off the queue, so any unrelated intent ahead of this
        // service's stop is consumed and skipped.
        waitUntil { app.nextStoppedService?.component?.className == serviceName }

        // Playing again starts it; choosing another module stops it.
        tapOnce(activity.ui.playerView)
        waitUntil { app.nextStartedService?.component?.className == serviceName }
        // Switching to the reading module has to stop the service just as pausing does.
        tap(find(activity, "阅读")!!)
        waitUntil { app.nextStoppedService?.component?.className == serviceName }
    }

    @Test
    fun job34_manualCheckOffersNewerVersionOrSaysUpToDate() {
        val backend = AppHarness.backend()
        val activity = AppHarness.launch(loggedIn = true).get()
        tap(find(activity, "我的")!!)
        waitUntil { find(activity, "检查更新") != null }
        assertNotNull(find(activity, "当前版本 1.0.0"))
        try {
            // Publishes a release newer than the installed 1.0.0, so the check must offer it.
            backend.setLatestVersion("1.2.0", 3)
            tap(find(activity, "检查更新")!!)
            // The check answers asynchronously, so the test polls until the dialog is actually
            // showing.
            waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // Walks the dialog's view tree; any TextView mentioning 1.2.0 passes, so the wording
            // around the version is free.
            assertTrue("offers 1.2.0", AppHarness.views(dialog.window!!.decorView)
                .any { it is TextView && it.text.contains("1.2.0") })
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Runs the work posted by the click so the download intent is started before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            val download = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, download.action)
            assertEquals("${backend.baseUrl}/downloads/oraltrainer-1.2.0.apk", download.dataString)

            backend.setLatestVersion("1.0.0", 1)
            tap(find(activity, "检查更新")!!)
            waitUntil { ShadowToast.getTextOfLatestToast() == "当前已是最新版本（1.0.0）" }
            // Still the same dialog object, so answering "up to date" created no new offer.
            assertTrue("no new offer", ShadowAlertDialog.getLatestAlertDialog() === dialog)
        } finally {
            backend.setLatestVersion("1.0.0", 1)
        }
    }
}
