package com.evdedex.infra.utils

import android.content.Context
import okhttp3.Cache
import java.io.File

/**
 * The SDK's cache files, in the app's cache directory: the HTTP cache of its lookups.
 */
class CacheManager(val directory: File) {

    /**
     * Answers requests whose earlier responses the server marked cacheable.
     */
    val httpCache: Cache by lazy { Cache(File(directory, HTTP_CACHE_DIR), HTTP_CACHE_SIZE) }

    companion object {
        private const val HTTP_CACHE_DIR = "evdedex_http"
        /**
         * 1024 * 1024 bytes = 1 MiB; OkHttp evicts older entries once the cache is over this size.
         */
        private const val HTTP_CACHE_SIZE = 1024L * 1024L
    }
}

object FileUtils {

    /**
     * Volatile so the unlocked read sees a fully built manager.
     */
    @Volatile
    private var cacheManager: CacheManager? = null

    /**
     * One cache manager per process, over the app's cache directory.
     */
    @JvmStatic
    fun getCacheManager(context: Context): CacheManager =
        cacheManager ?: synchronized(this) {
            // Checked again under the lock so racing callers create only one manager; the first
            // caller's context picks the directory.
            cacheManager ?: CacheManager(context.cacheDir).also { cacheManager = it }
        }
}

fun Context.getCacheManager(): CacheManager = FileUtils.getCacheManager(this)
