package com.talredor.android

/**
 * A pending question the UI should answer with a dialog instead of silently
 * doing something costly. [onGo] runs when the player confirms.
 */
class DataAsk(
    val title: String,
    val body: String,
    val go: String?,
    val onGo: () -> Unit = {},
)
