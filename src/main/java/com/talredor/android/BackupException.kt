package com.talredor.android

/** A backup, restore or import failure: [code] for the status, [message] ready for the UI. */
class BackupException(val code: String, message: String) : Exception(message)
