/*
 * Adapts a folder chosen in the system picker to FileImport.Node so import code can walk it like a
 * file tree. root() resolves the tree's top document and its display name, children() lists child
 * documents as new nodes sharing the same context and tree Uri, and open() streams one document's
 * content. Each node keeps only its document id and builds every Uri from the tree plus that id.
 */
package com.talredor.android

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import java.io.IOException
import java.io.InputStream

/**
 * A folder chosen through Android's folder picker, walked through
 * DocumentsContract.
 */
internal class PickedFolder(
    private val ctx: Context,
    private val tree: Uri,
    private val id: String,
    override val name: String,
    override val isDirectory: Boolean,
) : FileImport.Node {

    companion object {
        fun root(ctx: Context, tree: Uri): PickedFolder {
            val id = DocumentsContract.getTreeDocumentId(tree)
            // A null cursor, an empty result or a blank name makes the root fall back to "folder".
            val name =
                ctx.contentResolver.query(
                    DocumentsContract.buildDocumentUriUsingTree(tree, id),
                    arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null
                )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                    ?.takeIf { it.isNotBlank() } ?: "folder"
            return PickedFolder(ctx, tree, id, name, isDirectory = true)
        }
    }

    override fun children(): List<FileImport.Node> {
        val out = mutableListOf<FileImport.Node>()
        val cols = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        // A null cursor throws IOException, so an unreadable folder is never mistaken for an empty
        // one.
        ctx.contentResolver.query(
            DocumentsContract.buildChildDocumentsUriUsingTree(tree, id), cols, null, null, null
        )?.use { c ->
            while (c.moveToNext()) {
                // Columns are read by position in cols order; a missing name becomes empty, and
                // only the directory mime type marks a folder.
                out += PickedFolder(
                    ctx, tree, c.getString(0), c.getString(1) ?: "",
                    c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                )
            }
        } ?: throw IOException("could not read the folder $name")
        return out
    }

    override fun open(): InputStream =
        ctx.contentResolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, id))
            ?: throw IOException("could not read $name")
}
