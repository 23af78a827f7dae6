/*
 * Turns one archive row into a tap action that hands bringIn the shared folder, busy flag, status
 * text and refresh counter, plus an extraction step for that archive.
 */
package com.talredor.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Brings an archive row in by unzipping it through bringIn.
internal class ImportArchive(
    private val f: File,
    private val scope: CoroutineScope,
    private val dir: MutableState<File>,
    private val working: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // UnzipInto(f) is the work step: it unzips f into whatever folder bringIn passes it,
        // naming the new folder after the archive.
        bringIn(scope, dir, working, msg, tick, UnzipInto(f))
    }
}
