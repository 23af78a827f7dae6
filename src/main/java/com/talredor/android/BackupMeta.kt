package com.talredor.android

/** What a backup archive holds. */
data class BackupMeta(
    val levelName: String,
    val worlds: List<String>,
    val reason: String,
    val serverType: String?,
    val version: String?,
)
