/*
 * Holds one backup's name, creation time, reason and size as immutable values.
 */
package com.talredor.android

data class BackupEntry(
    val name: String,
    val createdAt: Long,
    val reason: String,
    val size: Long,
)
