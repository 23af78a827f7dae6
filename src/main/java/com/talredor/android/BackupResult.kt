package com.talredor.android

/** A finished backup: its name, size, creation time, reason and the worlds it holds. */
data class BackupResult(
    val name: String,
    val size: Long,
    val createdAt: Long,
    val reason: String,
    val worlds: List<String>,
)
