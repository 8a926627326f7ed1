package cn.solvelor.oraltrainer.sdk

import android.net.Uri
import javax.net.ssl.SSLException

internal class HttpFallback private constructor(
    private val allowFallback: Boolean,
) {
    // Retries the request over plain http when the https attempt fails with a TLS error and fallback is allowed.
    fun <T> execute(baseUrl: String, block: (String) -> T): T {
        return try {
            block(baseUrl)
        } catch (error: Throwable) {
            if (!allowFallback || !error.isTlsFailure()) throw error
            val uri = Uri.parse(baseUrl)
            if (uri.scheme != "https") throw error
            block(uri.buildUpon().scheme("http").build().toString())
        }
    }

    // Walks the cause chain looking for an SSLException or an "SSL" mention in the message.
    private fun Throwable.isTlsFailure(): Boolean {
        var current: Throwable? = this
        while (current != null) {
            val message = current.message.orEmpty()
            if (current is SSLException || message.contains("SSL", ignoreCase = true)) {
                return true
            }
            current = current.cause
        }
        return false
    }

    companion object {
        fun forConfig(config: OralTrainerSdkConfig): HttpFallback {
            return HttpFallback(config.allowHttpFallback)
        }
    }
}
