package com.talredor.android

import java.io.File

/**
 * The handful of directories backups work against.
 *
 * The type and the version are suppliers, not values, so they are read each
 * time they are needed.
 */
class BackupPlace(
    val server: File,
    val log: File,
    val backups: File,
    val type: () -> String = { "paper" },
    val version: () -> String = { "" },
) {
    companion object {
        /**
         * The lambdas read files.type and files.version on each call, so later changes to files
         * show through here.
         */
        fun of(files: Files): BackupPlace =
            BackupPlace(files.server, files.log, files.backups,
                type = { files.type },
                version = { files.version },
            )
    }
}
