package com.talredor.android

import kotlin.jvm.internal.Ref

/** Tail the server log from `pos`. Returns new lines + new position. */
private fun logTail(f: Files, pos: Ref.LongRef): Pair<List<String>, Long> {
    // pos is only read; callers must store the returned position themselves.
    return tail(f.log.path, pos.element)
}
