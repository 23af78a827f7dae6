package com.talredor.android

/** Phases of the self-update flow. */
sealed interface UpdateState {
    /** Nothing checked yet. */
    data object Idle : UpdateState
    /** Looking for the latest release. */
    data object Checking : UpdateState
    /** On the newest release. */
    data object UpToDate : UpdateState
    /** A newer release exists and is available to install. */
    data class Available(val m: UpdateLogic.Manifest) : UpdateState
    /** Downloading the release file. */
    data class Downloading(val m: UpdateLogic.Manifest, val pct: Int) : UpdateState
    /** The user must allow installs before the update can go on. */
    data class NeedsPermission(val m: UpdateLogic.Manifest) : UpdateState
    /** Installing, with a note to show. */
    data class Installing(val m: UpdateLogic.Manifest, val note: String) : UpdateState
    /** A check or install failed. The manifest is kept when known. */
    data class Failed(val message: String, val m: UpdateLogic.Manifest?) : UpdateState
}
