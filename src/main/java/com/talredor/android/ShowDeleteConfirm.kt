package com.talredor.android

import androidx.compose.runtime.MutableState
import java.io.File

// A row's delete button asks for confirmation for its own entry.
internal class ShowDeleteConfirm(private val f: File, private val confirmDelete: MutableState<File?>) : () -> Unit {
    override fun invoke() {
        // Only records f as pending; this call deletes nothing itself.
        confirmDelete.value = f
    }
}
