package com.talredor.android

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Opens a file with TextFile off the calling thread. */
suspend fun openTextFile(f: File): TextFile.Result {
    // Dispatchers.IO keeps the file read off the main thread.
    return withContext(Dispatchers.IO) { TextFile.open(f) }
}
