package com.talredor.android

import java.io.File
import java.io.StringReader
import java.util.Properties

/** server.properties: read as a map, and written by merging keys into the file. */
object ServerProps {
    /** The file's keys and values; empty when it is missing. */
    fun read(file: File): Map<String, String> {
        if (!file.isFile) return emptyMap()
        val p = Properties().apply { load(StringReader(file.readText())) }
        return p.stringPropertyNames().associateWith { p.getProperty(it) }
    }

    /** Sets [values] in the file, keeping its other lines and their order; new keys go at the end. */
    fun write(file: File, values: Map<String, String>) {
        val left = values.toMutableMap()
        val lines = (if (file.isFile) file.readLines() else emptyList()).map { line ->
            val key = line.trim().takeUnless { it.isEmpty() || it[0] == '#' || it[0] == '!' }
                ?.split('=', ':', limit = 2)?.first()?.trim()
            if (key != null && key in left) "$key=${escape(left.remove(key)!!)}" else line
        }
        file.parentFile?.mkdirs()
        file.writeText((lines + left.map { "${it.key}=${escape(it.value)}" }).joinToString("\n") + "\n")
    }

    private fun escape(v: String) = v.replace("\\", "\\\\").replace("\n", "\\n")
}
