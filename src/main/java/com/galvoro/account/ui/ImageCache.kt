/*
 * Fetches bitmaps over HTTP on the IO dispatcher and keeps them in one shared LRU cache keyed by
 * URL, so load returns a cached hit without any network call.
 */
package com.galvoro.account.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageCache {
    // 12 MiB budget, measured in bitmap bytes
    private val cache = object : LruCache<String, Bitmap>(12582912) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun get(url: String): Bitmap? = cache.get(url)

    fun put(url: String, bitmap: Bitmap): Bitmap? = cache.put(url, bitmap)

    suspend fun load(url: String): Bitmap? = withContext(Dispatchers.IO) {
        get(url)?.let { return@withContext it }
        runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.setRequestProperty("User-Agent", "MyGalvoro-Android/1.0")
            connection.inputStream.use {
                val bytes = it.readBytes()
                // decodeByteArray returns null for undecodable data, so nothing is cached and load
                // returns null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }.getOrNull()?.also { put(url, it) }
    }
}
