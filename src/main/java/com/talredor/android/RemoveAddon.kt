/*
 * Callable that removes an add-on by id; the tick is bumped and the changed flag set only if the
 * removal returns normally.
 */
package com.talredor.android

import androidx.compose.runtime.MutableState

internal class RemoveAddon(
    private val files: Files, private val addon: Modrinth.Addon,
    private val installedTick: androidx.compose.runtime.MutableIntState,
    private val changed: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        Modrinth.remove(files, addon.id); installedTick.intValue += 1; changed.value = true
    }
}
