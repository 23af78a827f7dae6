package com.talredor.android

import android.content.Context
import android.net.Uri
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The sign-in callback when it comes back to the app as a deep link instead of reaching the
 * loopback port itself: the link's query is handed to the loopback listener of the sign-in in
 * progress, so it goes through the same parsing and exchange.
 */
object AuthHandoff {
    const val CALLBACK_SCHEME = "talredor-auth"

    private var last: Uri? = null
    internal val completed = AtomicBoolean(false)

    /** Hands [uri] on once; the activity keeps its intent, so later resumes pass the same one again. */
    @Synchronized
    fun complete(uri: Uri) {
        if (uri == last) return
        last = uri
        val port = AppAccount.listener?.localPort ?: return
        thread(name = "auth-handoff") {
            runCatching {
                Socket("127.0.0.1", port).use { s ->
                    s.getOutputStream().write("GET /?${uri.encodedQuery.orEmpty()} HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
                    s.getInputStream().readBytes()
                }
                completed.set(true)
            }
        }
    }
}

/** After a handed-on callback, the next return to the app re-reads the account at once. */
internal fun authHandoffRefresh(ctx: Context) {
    if (AuthHandoff.completed.getAndSet(false)) AppAccount.refresh(ctx, force = true)
}
