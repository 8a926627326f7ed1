/*
 * Keeps one process-wide SDK built from the application context and a config, and exposes the
 * cache and API clients that share them. init must run before get, and a later init returns the
 * existing instance and ignores its new arguments. Controllers are created fresh on each call,
 * while remote assessors are remembered so release can shut them down along with the API clients
 * and the shared streaming cache.
 */
package cn.solvelor.oraltrainer.sdk

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class OralTrainerSdk private constructor(
    context: Context,
    val config: OralTrainerSdkConfig
) {
    private val appContext = context.applicationContext
    /**
     * Copy-on-write lets release iterate over a snapshot while other threads add assessors.
     */
    private val remoteAssessors = CopyOnWriteArrayList<RemoteImitationQualityAssessor>()

    val cache = OralTrainerCache(appContext, config)
    val sentenceBoundaryApi = SentenceBoundaryApi(config)
    val userApi = UserApi(appContext, config)
    val videoCatalogApi = VideoCatalogApi(appContext, config)

    fun createRemoteImitationQualityAssessor(): RemoteImitationQualityAssessor =
        RemoteImitationQualityAssessor(appContext, config).also { remoteAssessors.add(it) }

    @JvmOverloads
    fun createController(
        playerConfig: PlayerConfig = PlayerConfig(),
        imitationAssessor: ImitationQualityAssessor = NoopImitationQualityAssessor
    ): OralTrainerController =
        OralTrainerController(appContext, config, playerConfig, imitationAssessor)

    fun release() {
        sentenceBoundaryApi.release()
        videoCatalogApi.release()
        remoteAssessors.forEach { it.release() }
        // Clearing the list keeps a repeated release from releasing the same assessors again.
        remoteAssessors.clear()
        StreamingCache.release()
    }

    companion object {
        @Volatile
        private var instance: OralTrainerSdk? = null

        @JvmStatic
        @JvmOverloads
        fun init(context: Context, config: OralTrainerSdkConfig = OralTrainerSdkConfig()): OralTrainerSdk =
            synchronized(this) {
                instance ?: OralTrainerSdk(context.applicationContext, config).also { instance = it }
            }

        @JvmStatic
        fun get(): OralTrainerSdk =
            checkNotNull(instance) { "Call OralTrainerSdk.init(context) before using the SDK." }
    }
}
