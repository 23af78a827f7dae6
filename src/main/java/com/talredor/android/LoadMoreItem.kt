/*
 * Composable Load more button at the end of a lazy list that launches the next page fetch on the
 * given coroutine scope, passing along all of the shared search states.
 */
package com.talredor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

internal class LoadMoreItem(
    private val scope: kotlinx.coroutines.CoroutineScope, private val type: String, private val mc: String,
    private val hits: MutableState<List<Modrinth.Hit>>, private val loading: MutableState<Boolean>,
    private val error: MutableState<String>, private val query: MutableState<String>, private val anyVersion: MutableState<Boolean>,
    private val more: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Clicks are ignored while loading is true, and the same flag switches the label to
        // Loading…; hits.value.size is read when the coroutine starts.
        TextButton(onClick = {
            // Loads the next page, starting after the hits already shown
            scope.launch { load(loading, error, type, mc, query, anyVersion, hits, more, hits.value.size) }
        }, enabled = !loading.value) {
            Text(if (loading.value) "Loading…" else "Load more")
        }
    }
}
