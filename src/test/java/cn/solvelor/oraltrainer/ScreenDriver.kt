/*
 * Drives the app's views as a user would, for the sign-in and MINE tests: finds shown views by
 * their exact text (or an input by its hint), taps the nearest clickable view, types, and sends
 * the backend stand-in what a browser or another device would have sent it.
 */
package cn.solvelor.oraltrainer

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

object ScreenDriver {
    private fun shown(activity: Activity): List<View> =
        AppHarness.views(activity.window.decorView).filter { it.isShown }

    /** The shown TextView (buttons included) whose whole text is [text], or null. */
    fun exact(activity: Activity, text: String): TextView? =
        shown(activity).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    fun field(activity: Activity, hint: String): EditText =
        shown(activity).filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == hint }
            ?: throw AssertionError("no field \"$hint\"")

    fun type(activity: Activity, hint: String, text: String) = field(activity, hint).setText(text)

    /** Clicks [view] or, when it takes no clicks itself, its nearest clickable ancestor. */
    fun tap(view: View) {
        var target: View? = view
        while (target != null && !target.isClickable) target = target.parent as? View
        (target ?: throw AssertionError("nothing clickable around $view")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tap(activity: Activity, text: String) =
        tap(exact(activity, text) ?: throw AssertionError("no \"$text\" on screen"))

    /** The view with exact text [button] nearest around the shown text containing [anchor]. */
    fun near(activity: Activity, anchor: String, button: String): TextView {
        var parent: View? = AppHarness.find(activity, anchor) ?: throw AssertionError("no \"$anchor\" on screen")
        while (parent != null) {
            AppHarness.views(parent).filterIsInstance<TextView>().firstOrNull { it.text.toString() == button }
                ?.let { return it }
            parent = parent.parent as? View
        }
        throw AssertionError("no \"$button\" near \"$anchor\"")
    }

    fun waitText(activity: Activity, text: String, timeoutMs: Long = 10_000) =
        AppHarness.waitUntil(timeoutMs) { AppHarness.find(activity, text) != null }

    fun content(activity: Activity): View =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    /** Sends one request to the stand-in and returns the JSON answer (HTTP 2xx expected). */
    fun call(method: String, path: String, token: String?, json: JSONObject? = null,
             multipart: Map<String, Any>? = null): JSONObject {
        val connection = URL("${AppHarness.backend().baseUrl}/$path").openConnection() as HttpsURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        val body = when {
            json != null -> json.toString().toByteArray().also {
                connection.setRequestProperty("Content-Type", "application/json")
            }
            multipart != null -> multipartBody(multipart).also {
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$BOUNDARY")
            }
            else -> null
        }
        body?.let { bytes -> connection.doOutput = true; connection.outputStream.use { it.write(bytes) } }
        check(connection.responseCode / 100 == 2) { "$method $path: HTTP ${connection.responseCode}" }
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    /** A browser's GET that does not follow the redirect: (Location, Set-Cookie). */
    fun browserGet(url: String): Pair<String, String?> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        check(connection.responseCode == 302) { "GET $url: HTTP ${connection.responseCode}" }
        return connection.getHeaderField("Location") to connection.getHeaderField("Set-Cookie")
    }

    private const val BOUNDARY = "screens-test-boundary"

    /** Text values become fields; byte arrays become file parts named after their field. */
    private fun multipartBody(parts: Map<String, Any>): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        parts.forEach { (name, value) ->
            out.write("--$BOUNDARY\r\n".toByteArray())
            if (value is ByteArray) {
                out.write("Content-Disposition: form-data; name=\"$name\"; filename=\"$name.wav\"\r\nContent-Type: audio/wav\r\n\r\n".toByteArray())
                out.write(value)
            } else {
                out.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n$value".toByteArray())
            }
            out.write("\r\n".toByteArray())
        }
        out.write("--$BOUNDARY--\r\n".toByteArray())
        return out.toByteArray()
    }
}
