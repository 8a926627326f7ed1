/*
 * Keeps one process-wide Media3 SimpleCache and builds a data source factory that reads through
 * that cache, fetching misses over HTTP. The cache and its database provider are created lazily on
 * the first get and reused until release. clear releases both before deleting the cache directory,
 * so the next get builds a fresh instance.
 */
package cn.solvelor.oraltrainer.sdk

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/** Media3 缓存封装：按配置的目录与容量缓存远程媒体资源。 */
internal object StreamingCache {
    private var cache: SimpleCache? = null
    private var databaseProvider: StandaloneDatabaseProvider? = null

    @Synchronized
    fun get(context: Context, config: OralTrainerSdkConfig): SimpleCache {
        // An existing instance is returned even if config differs, so the directory and size from
        // the first call remain in effect.
        cache?.let { return it }
        val appContext = context.applicationContext
        val provider = StandaloneDatabaseProvider(appContext)
        // When no directory is configured, the default folder is used; clear computes the same
        // path, so the two must stay in step.
        val directory = config.cacheDirectory ?: File(appContext.cacheDir, "oral_trainer_media_cache")
        val evictor = LeastRecentlyUsedCacheEvictor(config.maxCacheBytes)
        return SimpleCache(directory, evictor, provider).also {
            databaseProvider = provider
            cache = it
        }
    }

    /**
     * This method is not synchronized, but the call to get inside it is.
     */
    fun dataSourceFactory(context: Context, config: OralTrainerSdkConfig): DataSource.Factory {
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(config.userAgent)
            .setConnectTimeoutMs(config.connectTimeoutMs)
            .setReadTimeoutMs(config.readTimeoutMs)
            .setAllowCrossProtocolRedirects(true)
        val upstreamFactory = DefaultDataSource.Factory(context.applicationContext, httpFactory)
        // With FLAG_IGNORE_CACHE_ON_ERROR, a cache error makes reads bypass the cache and go
        // upstream instead of failing playback.
        return CacheDataSource.Factory()
            .setCache(get(context, config))
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    @Synchronized
    fun release() {
        cache?.release()
        cache = null
        databaseProvider = null
    }

    @Synchronized
    fun clear(context: Context, config: OralTrainerSdkConfig) {
        val appContext = context.applicationContext
        val directory = config.cacheDirectory ?: File(appContext.cacheDir, "oral_trainer_media_cache")
        // The open provider is reused if there is one; otherwise a new one is opened so that
        // delete can also remove the cache's database records.
        val provider = databaseProvider ?: StandaloneDatabaseProvider(appContext)
        // Release comes first so that no live SimpleCache still holds the directory when it is
        // deleted.
        release()
        SimpleCache.delete(directory, provider)
        provider.close()
        databaseProvider = null
    }
}
