package com.talredor.android

/** A message and the time it is due. */
data class Announcement(val message: String, val dueAtMs: Long)
