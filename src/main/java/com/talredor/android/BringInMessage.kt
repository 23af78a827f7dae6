package com.talredor.android

import java.io.File

// The status line bringIn leaves behind: the folder that was added, the refusal reason, or the error.
fun bringInMessage(work: (File) -> File, target: File): String = try {
    // work runs inside the try, so its failures become the message instead of propagating.
    t("Added the folder {name}. Restart the server to load it.", "name" to work(target).name)
} catch (refused: FileImport.Refused) {
    refusal(refused)
} catch (e: Exception) {
    // toString always names the exception class, so the line is never blank.
    t("Couldn't add it: {detail}", "detail" to (e.message ?: e.toString()))
}
