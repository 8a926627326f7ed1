/*
 * Asks the backend for the newest app version and tells the user. check runs the GET of
 * api/v1/app/latest ({version_name, version_code, download_url}) on a single background thread and
 * posts the outcome to the main looper. A version code above the installed one is offered in a
 * dialog whose button opens the download address; a manual check also says when the app is up to
 * date or the check failed, while the automatic check (once per process start, from onResume)
 * stays silent then. onPause and release cancel a running check; refreshTheme rebuilds an open
 * dialog with the current SampleTheme colours.
 */
package cn.solvelor.oraltrainer

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject

internal class AppUpdateController(
    private val activity: Activity,
    private val baseUrl: String,
) : UiStyled {
    override val uiContext: Context
        get() = activity

    /** The newest version as the backend reports it. */
    internal data class LatestVersion(val versionName: String, val versionCode: Long, val downloadUrl: String)

    private val mainHandler = Handler(Looper.getMainLooper())
    /** One thread: checks never overlap, a new one cancels the previous. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var runningCheck: Future<*>? = null
    /**
     * Raised by every check and every cancel; a posted result counts only while it still equals
     * the value its check captured.
     */
    private var checkGeneration = 0
    private var offerDialog: AlertDialog? = null
    private var offeredVersion: LatestVersion? = null

    /** The installed version name, e.g. "1.0.0". */
    val currentVersion: String
        get() = packageInfo().versionName.orEmpty()

    private val currentVersionCode: Long
        get() = packageInfo().let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong()
        }

    /** Runs the automatic check until one has finished in this process. */
    fun onResume() {
        if (!automaticCheckDone) check(manual = false)
    }

    fun onPause() = cancelCheck()

    fun release() {
        cancelCheck()
        offerDialog?.dismiss()
        offerDialog = null
        executor.shutdownNow()
    }

    fun refreshTheme() {
        val version = offeredVersion ?: return
        if (offerDialog?.isShowing == true) showOffer(version)
    }

    fun check(manual: Boolean) {
        cancelCheck()
        val generation = checkGeneration
        val url = baseUrl.trimEnd('/') + "/api/v1/app/latest"
        runningCheck = executor.submit {
            val result = runCatching { fetchLatest(url) }
            if (!Thread.currentThread().isInterrupted) {
                mainHandler.post {
                    if (generation != checkGeneration || activity.isDestroyed) return@post
                    runningCheck = null
                    if (!manual) automaticCheckDone = true
                    onChecked(result, manual)
                }
            }
        }
    }

    private fun cancelCheck() {
        checkGeneration++
        runningCheck?.cancel(true)
        runningCheck = null
    }

    private fun onChecked(result: Result<LatestVersion>, manual: Boolean) {
        result.onSuccess { latest ->
            if (latest.versionCode > currentVersionCode) {
                showOffer(latest)
            } else if (manual) {
                toast("当前已是最新版本（$currentVersion）")
            }
        }.onFailure { error ->
            if (manual) toast("检查更新失败：${error.message ?: error.javaClass.simpleName}")
        }
    }

    private fun showOffer(latest: LatestVersion) {
        offerDialog?.dismiss()
        offeredVersion = latest
        val title = TextView(activity).apply {
            text = "发现新版本 ${latest.versionName}"
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(SampleTheme.textPrimary)
            setPadding(24.dp, 20.dp, 24.dp, 0)
        }
        val message = TextView(activity).apply {
            text = "当前版本 $currentVersion，可更新到 ${latest.versionName}。是否下载新版本？"
            textSize = 15f
            setTextColor(SampleTheme.textMuted)
            setPadding(24.dp, 12.dp, 24.dp, 8.dp)
        }
        offerDialog = AlertDialog.Builder(activity)
            .setCustomTitle(title)
            .setView(message)
            .setPositiveButton("下载") { _, _ -> openDownload(latest.downloadUrl) }
            .setNegativeButton("稍后", null)
            .show()
            .apply {
                window?.setBackgroundDrawable(rounded(SampleTheme.surface, 12f, SampleTheme.border))
                getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(SampleTheme.link)
                getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(SampleTheme.textMuted)
            }
    }

    private fun openDownload(downloadUrl: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
        } catch (error: ActivityNotFoundException) {
            toast("无法打开下载地址：$downloadUrl")
        }
    }

    private fun toast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    private fun packageInfo(): PackageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)

    private fun fetchLatest(url: String): LatestVersion {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            val responseCode = connection.responseCode
            val body = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (responseCode !in 200..299) throw IOException("HTTP $responseCode")
            val json = JSONObject(body)
            LatestVersion(
                versionName = json.getString("version_name"),
                versionCode = json.getLong("version_code"),
                downloadUrl = json.getString("download_url"),
            )
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        /** Process-wide, so a rebuilt activity does not check again. */
        var automaticCheckDone = false
    }
}
