/*
 * The SDK's handle on the process-wide media cache (StreamingCache) built for its config.
 */
package cn.solvelor.oraltrainer.sdk

import android.content.Context

class OralTrainerCache(
    context: Context,
    private val config: OralTrainerSdkConfig,
) {
    private val appContext = context.applicationContext

    /** Releases the cache and deletes every cached media byte; the next playback builds it anew. */
    fun clear() {
        StreamingCache.clear(appContext, config)
    }
}
