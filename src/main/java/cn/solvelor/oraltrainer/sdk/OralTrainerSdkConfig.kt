/*
 * Bundles the cache, network and auth settings that the SDK's parts read. The user token and the
 * session-expired callback are volatile vars, so updates made on one thread are seen on others.
 */
package cn.solvelor.oraltrainer.sdk

import java.io.File

data class OralTrainerSdkConfig @JvmOverloads constructor(
    val cacheDirectory: File? = null,
    val maxCacheBytes: Long = DEFAULT_CACHE_BYTES,
    val userAgent: String = "OralTrainerSdk/0.1.0",
    val connectTimeoutMs: Int = 15_000,
    val readTimeoutMs: Int = 30_000,
    val sentenceBoundaryApiBaseUrl: String = "https://oraltrainer.example",
    val assessmentApiKey: String? = null,
    @Volatile var userToken: String? = null,
    val allowHttpFallback: Boolean = false,
    /**
     * Invoked when a request authenticated by the current [userToken] returns HTTP 401.
     */
    @Volatile var onSessionExpired: ((expiredToken: String) -> Unit)? = null
) {
    fun notifyIfSessionExpired(statusCode: Int, requestToken: String?) {
        // Reports a 401 only when the request used the current non-blank token, so a response to a
        // request that carried an already-replaced token stays silent.
        if (statusCode == 401 && !requestToken.isNullOrBlank() && requestToken == userToken) {
            onSessionExpired?.invoke(requestToken)
        }
    }

    private companion object {
        const val DEFAULT_CACHE_BYTES = 512L * 1024 * 1024
    }
}
