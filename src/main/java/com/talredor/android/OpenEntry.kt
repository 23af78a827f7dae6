package com.talredor.android

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

// What a row does when it is tapped: a folder is entered, a file is opened.
internal class OpenEntry(
    private val f: File,
    private val dir: MutableState<File>,
    private val scope: CoroutineScope,
    private val msg: MutableState<String>,
    private val editing: MutableState<TextFile.Doc?>,
) : () -> Unit {
    override fun invoke() {
        // isDirectory is also false for a path that no longer exists, so such a row goes to
        // openFile.
        if (f.isDirectory) {
            dir.value = f
        } else {
            openFile(scope, msg, editing, f)
        }
    }
}
