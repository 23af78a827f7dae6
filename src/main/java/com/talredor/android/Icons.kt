package com.talredor.android

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Project icons for the browse list, fetched once and kept for the session; null until one loads. */
object Icons {
    private val cache = HashMap<String, ImageBitmap>()

    suspend fun get(url: String): ImageBitmap? {
        synchronized(cache) { cache[url] }?.let { return it }
        val icon = withContext(Dispatchers.IO) {
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
        } ?: return null
        synchronized(cache) { cache[url] = icon }
        return icon
    }
}
