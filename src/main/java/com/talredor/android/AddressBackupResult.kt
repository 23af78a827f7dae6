package com.talredor.android

/** The outcome of a backup action. */
enum class AddressBackupResult { SAVED, RESTORED, DELETED, WRONG_PASSPHRASE, NOT_FOUND, FAILED }
