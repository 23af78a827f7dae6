package com.talredor.android

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Open, and write back, a small text file in place. Everything here refuses
 * rather than guesses: a file that is too large, has a NUL byte, or will not
 * decode as strict UTF-8 is refused. A leading BOM and CRLF line endings are
 * recorded on open and reproduced on save.
 */
object TextFile {
    /** Largest file [open] will read. */
    const val MAX_BYTES = 256 * 1024

    /** UTF-8 byte order mark, kept out of the text and restored on save. */
    private const val BOM = "\uFEFF"

    /**
     * text has LF endings and no BOM. onDisk holds the exact bytes read, which save compares
     * against and writes back unchanged when the text is unedited.
     */
    class Doc(
        val file: File,
        val text: String,
        /** True when the file used CRLF endings; they are restored on save. */
        val crlf: Boolean,
        val bom: Boolean,
        val onDisk: ByteArray,
    )

    sealed interface Result {
        class Opened(val doc: Doc) : Result
        class Refused(val why: Why) : Result
    }

    enum class Why {
        /** Larger than [MAX_BYTES]. Never read. */
        TOO_BIG,

        /** Has a NUL byte, or will not decode as UTF-8: not text. */
        NOT_TEXT,

        /** It isn't a file, or could not be read. */
        UNREADABLE,
    }

    fun open(file: File): Result {
        if (!file.isFile) return Result.Refused(Why.UNREADABLE)
        if (file.length() > MAX_BYTES) return Result.Refused(Why.TOO_BIG)
        val bytes = try {
            file.readBytes()
        } catch (_: IOException) {
            return Result.Refused(Why.UNREADABLE)
        }
        return parse(file, bytes)?.let { Result.Opened(it) } ?: Result.Refused(Why.NOT_TEXT)
    }

    /**
     * null is refusing, not guessing: a file with a NUL byte, or with a malformed
     * or unmappable UTF-8 sequence, is not treated as text.
     */
    private fun parse(file: File, bytes: ByteArray): Doc? {
        // NUL is valid UTF-8, so the decoder alone would accept it; the byte scan catches it
        // first.
        if (bytes.any { it == 0.toByte() }) return null
        val raw = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
            return null
        }

        val bom = raw.startsWith(BOM)
        val body = raw.removePrefix(BOM)
        // One CRLF marks the whole file as CRLF, and save turns every LF into CRLF. For example,
        // "a\r\nb\nc" is saved after an edit as "a\r\nb\r\nc".
        val crlf = body.contains("\r\n")
        return Doc(file, if (crlf) body.replace("\r\n", "\n") else body, crlf, bom, bytes)
    }

    sealed interface Saved {
        /** The file no longer holds what was read: another writer got there first. */
        data object Changed : Saved
        class Done(val doc: Doc) : Saved
        class Failed(val detail: String) : Saved
    }

    /**
     * Write back through a temp file and an atomic replace. Unless [overwrite] is
     * set, a file whose bytes differ from what was read is reported as
     * [Saved.Changed] and left alone.
     */
    fun save(doc: Doc, text: String, overwrite: Boolean = false): Saved = try {
        // Unless overwrite is set, a file that has vanished also counts as Changed.
        if (!overwrite && (!doc.file.isFile || !doc.file.readBytes().contentEquals(doc.onDisk))) {
            Saved.Changed
        } else {
            // Unedited text writes back the original bytes, so mixed line endings survive a save
            // without edits.
            val bytes = if (text == doc.text) doc.onDisk
                else ((if (doc.bom) BOM else "") + if (doc.crlf) text.replace("\n", "\r\n") else text)
                    .toByteArray(Charsets.UTF_8)
            // The temp file sits in the same directory so the atomic move stays
            // on one filesystem.
            val tmp = File.createTempFile(".vp-import-edit", null, doc.file.parentFile)
            try {
                tmp.writeBytes(bytes)
                Files.move(
                    tmp.toPath(), doc.file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
                )
                // The new Doc keeps the bytes just written, so the next save compares against
                // them.
                Saved.Done(Doc(doc.file, text, doc.crlf, doc.bom, bytes))
            } finally {
                // After a successful move the temp path no longer exists, and this delete does
                // nothing.
                tmp.delete()  // only ever left behind by a write that failed
            }
        }
    } catch (e: IOException) {
        // Report the error text, or the exception itself when it has none.
        Saved.Failed(e.message ?: e.toString())
    }
}
