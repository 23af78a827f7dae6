package com.talredor.android

import java.io.File

// Extracts the archive f into the given folder, named after the archive, and returns the folder it made.
internal class UnzipInto(private val f: File) : (File) -> File {
    /**
     * Nothing is extracted until invoked; constructing it only holds the archive.
     */
    override fun invoke(into: File): File = FileImport.unzip(f, into, f.name)
}
